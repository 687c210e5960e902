package com.bralerio.gogoanimetv2019.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralerio.gogoanimetv2019.R;
import com.bralerio.gogoanimetv2019.model.anime.StreamContent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class StreamAdapter extends RecyclerView.Adapter<StreamAdapter.Holder> {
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
        notifyItemInserted(streams.size() - 1);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        StreamContent stream = streams.get(position);
        holder.title.setText(stream.title);
        holder.desc.setText(stream.desc);
        holder.itemView.setOnClickListener(v -> listener.accept(stream));
    }

    @Override
    public int getItemCount() {
        return streams.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView desc;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            desc = view.findViewById(R.id.desc);
        }
    }
}
