/*
 * Shows this device's own QR code. onCreateView colors part of the prompt and turns a fixed phrase
 * in it into a link. It then gets a QRCodeShowVM scoped to this fragment and initializes it with
 * the fragment, which either reuses a code made earlier or starts opening a hotspot, and binds it
 * to the layout.
 */
package com.obtazo.discover.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.discover.R;
import com.obtazo.discover.databinding.DiscoverFragmentQrcodeShowBinding;
import com.obtazo.discover.fragment.viewmodel.QRCodeShowVM;

public class QRCodeShowFragment extends Fragment {

    private DiscoverFragmentQrcodeShowBinding binding;

    private QRCodeShowVM mQRCodeShowVM;

    private View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle bundle) {

        binding = DiscoverFragmentQrcodeShowBinding.inflate(LayoutInflater.from(getContext()));

        Spannable spanStr = new SpannableString(binding.txtPrompt.getText());
        // Colors characters 9 through 11 of the prompt, since end index 12 is exclusive. setSpan
        // throws IndexOutOfBoundsException if the prompt text is shorter than 12 characters.
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#436EEE")),9,12, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        binding.txtPrompt.setText(spanStr);

        // LinkBuilder runs after the color span is set, so it works on the already colored text.
        // The fixed phrase gets the given color with no underline or bold.
        Link link = new Link("Nero WiFi+Transfer")
                .setTextColor(getResources().getColor(R.color.discover_textcolor_C8CEEB))
                .setUnderlined(false)
                .setBold(false);
        LinkBuilder.on(binding.txtPrompt).addLink(link).build();

        // ViewModelProvider returns the same QRCodeShowVM for this fragment when its view is
        // rebuilt, so initViewModel runs again on that instance each time.
        mQRCodeShowVM = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(QRCodeShowVM.class);
        mQRCodeShowVM.initViewModel(this);
        binding.setViewModel(mQRCodeShowVM);

        return binding.getRoot();
    }

}
