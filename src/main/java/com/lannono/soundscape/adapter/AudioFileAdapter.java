/*
 * Fills each ListView row with one AudioFile's name and duration text. getView inflates
 * list_view_audio_item_row only when the list offers no recycled view, finds the two text views
 * once, and keeps them in a ViewHolder set as the row's tag so later calls reuse them. Row data is
 * read by position from the list given to the constructor.
 */
package com.lannono.soundscape.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannono.soundscape.R;
import com.lannono.soundscape.model.AudioFile;

import java.util.List;

public class AudioFileAdapter extends ArrayAdapter<AudioFile> {

    Context context;
    private int row;
    private List<AudioFile> audioFileList;

    /**
     * Caches a row's two text views so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        TextView textViewAudioFileName;
        TextView textViewAudioFileDuration;
    }

    public AudioFileAdapter(Context context, int layoutResourceId, List<AudioFile> audioFileList) {
        super(context, layoutResourceId, audioFileList);
        this.context = context;
        this.row = layoutResourceId;
        // getView reads rows by position from this list reference.
        this.audioFileList = audioFileList;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_view_audio_item_row, null);

            holder = new ViewHolder();
            holder.textViewAudioFileName = (TextView) convertView.findViewById(R.id.textViewAudioFileName);
            holder.textViewAudioFileDuration = (TextView) convertView.findViewById(R.id.textViewAudioFileDuration);

            // The tag is what the else branch reads back when this view returns as convertView.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Past the end of the list, a recycled row keeps its previous text.
        if (this.audioFileList != null && position < this.audioFileList.size()) {
            AudioFile audioFile = this.audioFileList.get(position);
            holder.textViewAudioFileName.setText(audioFile.getName());
            holder.textViewAudioFileDuration.setText(audioFile.getDuration());
        }

        return convertView;
    }
}
