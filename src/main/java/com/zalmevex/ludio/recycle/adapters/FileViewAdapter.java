/*
 * Binds a list of file models to rows that show a name and a thumbnail, open the file in an
 * outside video viewer when tapped, and delete it after a confirmation dialog. A row's thumbnail
 * comes from the model's stored image URI when it has one. Otherwise a frame is taken from the
 * video at the model's path, passed to BitmapCache, and the value it returns is stored on the
 * model so later binds of that model take the URI branch. Deleting removes the file from disk,
 * broadcasts a media scan for its path, drops the model from the shared list and redraws every
 * row.
 */
package com.zalmevex.ludio.recycle.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalmevex.ludio.BitmapCache;
import com.zalmevex.ludio.R;
import com.zalmevex.ludio.recycle.models.FileViewModel;

import java.io.File;
import java.util.List;

public class FileViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for the viewer intent, the FileProvider URI and the delete dialog, so it must be able
     * to start activities and show dialogs.
     */
    private Context _context;
    /**
     * The caller's own list, not a copy: deletions here remove from it, and the caller sees them.
     */
    private List<FileViewModel> _models;

    public FileViewAdapter(Context context, List<FileViewModel> models){
        _context = context;
        _models = models;
    }

    @NonNull
    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(@NonNull  ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_view_holder, parent,false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast to FileViewHolder holds.
        FileViewHolder myHolder = (FileViewHolder)holder;
        FileViewModel model = _models.get(position);
        myHolder.setFileName(model.getFileName());

        if(model.hasImageUri()){
            myHolder.setThumbnail(model.getImageUri());
        }
        else{
            //get the thumbnail for the video, cache it and show it.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(model.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            // createVideoThumbnail returns null for files it cannot decode. setThumbnail(Bitmap)
            // then clears the image, and the save call is still made with it.
            model.setImageUri(BitmapCache.getInstance().save(myHolder.getContext(),model.getFileName(),bitmap));
            myHolder.setThumbnail(bitmap);
        }
        View item =  myHolder.ItemView();
        // The path is kept in the row's tag, and the click listener reads it back from the clicked
        // view rather than from the model.
        item.setTag(model.getPath());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Viewers get a content URI from the FileProvider, with the right to read it.
                File file = new File((String)view.getTag());
                // The authority is the package name plus ".provider"; FileProvider.getUriForFile
                // throws IllegalArgumentException when no provider with that authority is
                // declared.
                intent.setDataAndType(FileProvider.getUriForFile(_context, _context.getPackageName() + ".provider", file), "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                _context.startActivity(intent);
            }
        });

        // Captured so the delete callback acts on the file this row was bound to.
        String path =  model.getPath();
        myHolder.setOnDelete(()->{
            new AlertDialog.Builder(_context).setMessage("Are you sure you want to delete this file?")
                .setTitle("")
                .setPositiveButton("Delete",(dialog, which)-> {

                            File fdelete = new File(path);
                            // File.delete returns false instead of throwing when it fails; then
                            // only a toast is shown and the list is left as it was.
                            if (fdelete.delete()) {
                                // Tells the media scanner to look at the removed path so the media
                                // index drops it.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(fdelete));
                                _context.sendBroadcast(intent);
                                // Removes the entry at the position captured at bind time, then
                                // redraws all rows.
                                _models.remove(position);
                                notifyDataSetChanged();
                            } else
                                Toast.makeText(_context,"Unable to delete the file",Toast.LENGTH_SHORT).show();
                        }
                ).setNegativeButton("Cancel",null).create().show();
        });
    }

    @Override
    public int getItemCount() {
        return _models.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the row's views; a null bitmap clears the old image, so a recycled row does not keep
     * showing another file's thumbnail.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder{

        private View _itemView;
        private TextView _fileNameTxt;
        private ImageView _thumbnailImg;
        private View _deleteBtn;

        private Uri _imageUri = null;

        public FileViewHolder( View view){
            super(view);
            _itemView = view;
            _fileNameTxt = view.findViewById(R.id.filename);
            _thumbnailImg = view.findViewById(R.id.thumbnail);
            _deleteBtn = view.findViewById(R.id.file_delete_btn);
        }

        /**
         * Each call replaces the button's listener, so rebinding a recycled row does not stack
         * delete actions.
         */
        public  void setOnDelete(Runnable onDelete){
            _deleteBtn.setOnClickListener(v->{
                onDelete.run();
            });
        }

        public View ItemView(){
            return _itemView;
        }

        public void setFileName(String  name){
            _fileNameTxt.setText(name);
        }

        /**
         * A null bitmap clears the image the recycled view already had.
         */
        public void setThumbnail(Bitmap thumbnail){
            if(thumbnail != null){
                Glide.with(itemView.getContext())
                        .load(thumbnail)
                        .into(_thumbnailImg);
            }
            else{
                Glide.with(itemView.getContext()).clear(_thumbnailImg);
            }
        }

        public Context getContext(){
            return  _itemView.getContext();
        }

        /**
         * Loads the cached thumbnail from its URI through Glide into the same image view.
         */
        public  void  setThumbnail(Uri uri){
            Glide.with(_itemView.getContext())
                    .load(uri)
                    .into(_thumbnailImg);
        }


    }
}
