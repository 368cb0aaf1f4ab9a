package com.zalmevex.ludio;

/**
 * A Behaviour that carries data: the caller sets it with SetData, then runs Execute, which reads
 * it with GetData.
 */
public abstract class DataReceivedBehaviour implements Behaviour {
    private Object _data;

    public void SetData(Object data){
        _data = data;
    }

    public Object GetData(){
        return _data;
    }
}
