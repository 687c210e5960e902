/*
 * Keeps an ordered list of StreamContent rows and shows each one as the platform's two-line list
 * item, with the title above the description. Callers grow the list with addItem or empty it with
 * clear, and each call tells the RecyclerView what changed. Tapping a row passes that row's
 * StreamContent to the listener given at construction.
 */
package com.bralerio.gogoanimetv2019.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralerio.gogoanimetv2019.model.anime.StreamContent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<StreamContent> streams = new ArrayList<>();
    private final Consumer<StreamContent> listener;

    public StreamAdapter(Consumer<StreamContent> listener) {
        this.listener = listener;
    }

    public void clear() {
        streams.clear();
        notifyDataSetChanged();
    }

    public void addItem(StreamContent stream) {
        streams.add(stream);
        // addItem always appends, so only the last position is announced and no full redraw is
        // needed.
        notifyItemInserted(streams.size() - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, which is why the inflated row is wrapped in an
        // empty anonymous subclass.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StreamContent stream = streams.get(position);
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(stream.title);
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(stream.desc);
        // Each bind replaces the listener with one that captures this position's stream, so a
        // recycled view reports the row it now shows.
        holder.itemView.setOnClickListener(v -> listener.accept(stream));
    }

    @Override
    public int getItemCount() {
        return streams.size();
    }
}
