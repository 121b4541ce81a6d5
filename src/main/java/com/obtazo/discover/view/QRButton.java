/*
 * A compound LinearLayout that inflates discover_qr_btn with itself as the layout's view model.
 * The layout reads the observable txt and src fields. Binding adapters let XML set those fields
 * through "text" and "src" attributes on a QRButton, and a separate adapter applies "src" to a
 * plain ImageView as its image resource.
 */
package com.obtazo.discover.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.databinding.BindingAdapter;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import com.obtazo.discover.R;
import com.obtazo.discover.databinding.DiscoverQrBtnBinding;

public class QRButton extends LinearLayout {
    /**
     * Observable, so a change made through setDiscoverText redraws the bound layout without
     * calling executePendingBindings by hand.
     */
    public ObservableField<String> txt = new ObservableField<>();
    public ObservableInt src = new ObservableInt();
    private DiscoverQrBtnBinding binding;

    public QRButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Passing true attaches the inflated layout as a child of this view.
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.discover_qr_btn, this, true);
        binding.setViewModel(this);
    }

    @BindingAdapter(value = {"src"}, requireAll = false)
    public static void setDiscoverSrc(QRButton view, int res) {
        view.src.set(res);
    }

    @BindingAdapter(value = {"text"}, requireAll = false)
    public static void setDiscoverText(QRButton view, String str) {
        view.txt.set(str);
    }

    /**
     * Data binding picks an adapter by the target view type. This "src" adapter serves ImageView
     * targets and does not clash with the QRButton one above.
     */
    @BindingAdapter(value = {"src"}, requireAll = false)
    public static void setSrc(ImageView view, int res) {
        view.setImageResource(res);
    }
}
