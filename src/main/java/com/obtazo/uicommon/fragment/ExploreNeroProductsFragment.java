package com.obtazo.uicommon.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.adapter.NeroProductsAdapter;
import com.obtazo.uicommon.adapter.NeroProductsTabletAdapter;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists other products in a RecyclerView. It builds one entry per product ID passed to
 * newInstance, in the given order.
 */
public class ExploreNeroProductsFragment extends Fragment {
    private static final String ARG_PARAM_APPNAME = "ARG_PARAM_APPNAME";
    private static final String ARG_PARAM_PRODUCTS = "ARG_PARAM_PRODUCTS";

    private ArrayList<Integer> mParamProducts;
    private String mParamAppName;

    private OnFragmentInteractionListener mListener;

    private NeroProductsAdapter mAdapter;
    private NeroProductsTabletAdapter mTabletAdapter;

    private RecyclerView  mRecyclerView;

    private List<NeroAdvEntity> mProductList = new ArrayList<>();

    public ExploreNeroProductsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param appName   Name of current application.
     * @param products list of IDs which defined in NeroAdvEntity.UserCase.
     * @return A new instance of fragment ExploreNeroProductsFragment.
     */
    public static ExploreNeroProductsFragment newInstance(String appName, ArrayList<Integer> products) {
        ExploreNeroProductsFragment fragment = new ExploreNeroProductsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_APPNAME, appName);
        // Each ID has to be a value that NeroAdvEntity.UserCase.fromInt accepts.
        args.putIntegerArrayList(ARG_PARAM_PRODUCTS, products);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamAppName = getArguments().getString(ARG_PARAM_APPNAME);
            mParamProducts = getArguments().getIntegerArrayList(ARG_PARAM_PRODUCTS);
        }

        // onAttach runs before onCreate and throws unless the host implements the listener, so
        // mListener is set whenever this method is reached. A missing app name leaves the list
        // empty, and the RecyclerView shows nothing.
        if(mParamAppName == null || mListener == null) {
            return;
        }

        for(int i = 0; i < mParamProducts.size(); i ++) {
            // Entries are built from the host activity, which is already attached at this point in
            // the lifecycle.
            NeroAdvEntity entity = NeroAdvEntity.createNeroAdvertisement(getActivity(),
                    NeroAdvEntity.UserCase.fromInt(mParamProducts.get(i)), mParamAppName);
            mProductList.add(entity);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_explore_nero_products, container, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView  = view.findViewById(R.id.recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so mRecyclerView is already found.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The isTablet resource decides which adapter is created. Only one of the two adapter
        // fields is ever set.
        if (getResources().getBoolean(R.bool.isTablet)) {
            mTabletAdapter = new NeroProductsTabletAdapter(getContext());
            mTabletAdapter.setContent(mProductList);
            mRecyclerView.setAdapter(mTabletAdapter);
        }
        else {
            mAdapter = new NeroProductsAdapter(getContext());
            mAdapter.setContent(mProductList);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The fragment fails fast if the host activity does not implement the interaction
            // interface.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener after detach makes onButtonPressed do nothing until the fragment
        // is attached again.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
