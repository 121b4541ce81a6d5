/*
 * Binds a list of product entries to RecyclerView rows. setContent replaces the list, each row
 * shows a title and description, and a tap opens the entry's link in a viewer app.
 * NeroProductsTabletAdapter changes only the row layout, through getItemLayout.
 */
package com.obtazo.uicommon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the explore-products list: title and description; a tap opens the product's page.
 */
public class NeroProductsAdapter extends RecyclerView.Adapter<NeroProductsAdapter.ProductViewHolder> {
    private final Context mContext;
    /**
     * The adapter owns this list: setContent copies the caller's list into it, so later changes to
     * the caller's list do not reach the adapter.
     */
    private final List<NeroAdvEntity> mProducts = new ArrayList<>();

    public NeroProductsAdapter(Context context) {
        mContext = context;
    }

    public void setContent(List<NeroAdvEntity> products) {
        mProducts.clear();
        // A null list leaves the adapter empty rather than failing.
        if (products != null) {
            mProducts.addAll(products);
        }
        // Every row is rebound, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /**
     * The layout must contain txtProductTitle and txtProductDescription, which ProductViewHolder
     * looks up.
     */
    protected int getItemLayout() {
        return R.layout.uicommon_item_product;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        final NeroAdvEntity product = mProducts.get(position);
        holder.title.setText(product.getTitle());
        holder.description.setText(product.getDescription());
        // A new listener is set on each bind, so a recycled row opens the product now bound to it,
        // not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(product.getLink())));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ProductViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txtProductTitle);
            description = itemView.findViewById(R.id.txtProductDescription);
        }
    }
}
