package com.zalmevex.ludio;

/**
 * One report of a download: its status and the data that goes with it.
 */
public class DownloadManagerArgs {
    private final int _status;
    private final Object _data;

    public DownloadManagerArgs(int status, Object data){
        _status = status;
        _data = data;
    }

    public int Status(){
        return _status;
    }

    public Object Data(){
        return _data;
    }
}
