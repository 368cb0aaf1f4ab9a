/*
 * Shows one row labelled "Video N" for each URL and keeps one selected index, starting at the
 * first row. A tap moves the selection, redraws all rows so only the chosen one is marked
 * selected, and reports the index and its URL to the listener. Setting a listener at once reports
 * the current selection when the list has entries.
 */
package com.zalmevex.ludio.recycle.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalmevex.ludio.R;

import java.util.List;
import java.util.Locale;

public class VideoItemAdapter extends RecyclerView.Adapter<VideoItemAdapter.ViewHolder> {

    private List<String> _urls;
    /**
     * Zero-based; 0 selects the first URL before any tap.
     */
    private int selectedIndex = 0;
    private SelectionChangedListener _selectionChangedListener;

    public  interface SelectionChangedListener{
        void onVideoSelected(int index, String url);
    }

    public VideoItemAdapter(List<String> urls) {
        _urls = urls;
    }

    public void setSelectionChangedListener(SelectionChangedListener selectionChangedListener){
        _selectionChangedListener = selectionChangedListener;

        // Guards the _urls.get(selectedIndex) call that onVideoSelected makes, which would fail on
        // an empty list.
        if(_urls != null && _urls.size() > 0){
            onVideoSelected();
        }
    }

    @NonNull
    @Override
    public VideoItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoItemAdapter.ViewHolder holder, final int position) {
        holder.itemView.setSelected(selectedIndex == position);
        // The label counts from one: position 0 shows "Video 1".
        holder.label.setText(String.format(Locale.getDefault(),"Video %d",position+1));
        holder.itemView.setOnClickListener(v -> {
                   selectedIndex = position;
                   // A full redraw is needed so the row selected before loses its selected state.
                   notifyDataSetChanged();
                   onVideoSelected();
        });
    }

    private  void onVideoSelected(){
        if(_selectionChangedListener != null){
            _selectionChangedListener.onVideoSelected(selectedIndex,_urls.get(selectedIndex));
        }
    }

    @Override
    public int getItemCount() {
        // The list must not be null here, unlike the guarded check in setSelectionChangedListener.
        return _urls.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView label;

        public ViewHolder(@NonNull View view) {
            super(view);
            label = view.findViewById(R.id.label);
        }
    }
}
