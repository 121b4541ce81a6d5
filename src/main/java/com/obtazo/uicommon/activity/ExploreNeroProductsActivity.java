/*
 * Shows a vertical list of product entries passed in through the intent. The "AppName" string and
 * the "products" integer list are read first, each integer is mapped to a UserCase with fromInt
 * and turned into an entity, and the full list is given to a phone or tablet adapter. The adapter
 * is chosen by the isTablet boolean resource, so only one of the two adapter fields is ever set.
 */
package com.obtazo.uicommon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.adapter.NeroProductsAdapter;
import com.obtazo.uicommon.adapter.NeroProductsTabletAdapter;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Display Products List
 */
public class ExploreNeroProductsActivity extends AppCompatActivity {
    private List<NeroAdvEntity> productList = new ArrayList<>();

    private String appName;
    private NeroProductsAdapter adapter;
    private NeroProductsTabletAdapter tabletAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowStatusBarColor(this, R.color.common_status_bar_bg);
        setContentView(R.layout.activity_explore_nero_products);

        // setupData must run first so productList is filled before setupView hands it to the
        // adapter.
        setupData();
        setupView();
    }

    /**
     * Any exception while setting the color is printed and ignored, leaving the status bar with
     * its default color.
     */
    public void setWindowStatusBarColor(Activity activity, int resId) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(resId));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.common_nero_products);
        toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        toolbar.setNavigationIcon(R.mipmap.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The isTablet value comes from resources, so the device configuration picks between the
        // tablet and phone adapter.
        if (getResources().getBoolean(R.bool.isTablet)) {
            tabletAdapter = new NeroProductsTabletAdapter(this);
            recyclerView.setAdapter(tabletAdapter);
            tabletAdapter.setContent(productList);
        } else {
            adapter = new NeroProductsAdapter(this);
            recyclerView.setAdapter(adapter);
            adapter.setContent(productList);
        }
    }

    private void setupData() {
        Intent data = getIntent();
        appName = data.getStringExtra("AppName");
        // The launching intent has to carry this extra, because the loop reads its size with no
        // null check.
        ArrayList<Integer> products = data.getIntegerArrayListExtra("products");

        // Entities are created in the same order as the integers in the extra.
        for (int i = 0; i < products.size(); i++) {
            productList.add(NeroAdvEntity.createNeroAdvertisement(this, NeroAdvEntity.UserCase.fromInt(products.get(i)), appName));
        }
    }
}
