package com.obtazo.uicommon.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.fragment.model.AboutInfo;

import java.util.Calendar;
import java.util.Locale;

public class AboutFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the AboutInfo and onCreate reads it back.
     */
    private static final String ARG_PARAM = "param";
    /**
     * Stays null unless onCreate finds arguments, yet setupView and setVersion dereference it, so
     * the fragment must be created through newInstance.
     */
    private AboutInfo mAboutInfo;

    /**
     * Assigned in onViewCreated; setCopyright turns the site text already inside it into a
     * clickable link.
     */
    private TextView mAllrightTextView;
    private TextView mAppInfoTextView;

    /**
     * get right eula and privacy according to country and language
     */
    private static final String RootUrl_EN = "http://www.vendor.example/eng/corp-legal/end-user-agreement.php?viewmode=blank&vlang=us";
    private static final String RootUrl_DE = "http://www.vendor.example/deu/corp-legal/end-user-agreement.php?viewmode=blank&vlang=de";
    private static final String RootUrl_ES = "http://www.vendor.example/esp/corp-legal/end-user-agreement.php?viewmode=blank&vlang=es";
    private static final String RootUrl_FR = "http://www.vendor.example/fra/corp-legal/end-user-agreement.php?viewmode=blank&vlang=fr";
    private static final String RootUrl_IT = "http://www.vendor.example/ita/corp-legal/end-user-agreement.php?viewmode=blank&vlang=it";
    private static final String RootUrl_JP = "http://www.vendor.example/jpn/corp-legal/end-user-agreement.php?viewmode=blank&vlang=jp";
    private static final String RootUrl_KO = "http://www.vendor.example/kor/corp-legal/end-user-agreement.php?viewmode=blank&vlang=kr";
    private static final String RootUrl_NL = "http://www.vendor.example/nld/corp-legal/end-user-agreement.php?viewmode=blank&vlang=nl";
    private static final String RootUrl_PL = "http://www.vendor.example/plk/corp-legal/end-user-agreement.php?viewmode=blank&vlang=pl";
    private static final String RootUrl_BR = "http://www.vendor.example/ptb/corp-legal/end-user-agreement.php?viewmode=blank&vlang=br";
    private static final String RootUrl_RU = "http://www.vendor.example/rus/corp-legal/end-user-agreement.php?viewmode=blank&vlang=ru";
    private static final String RootUrl_CN = "http://www.vendor.example/chs/corp-legal/end-user-agreement.php?viewmode=blank&vlang=zh";
    private static final String RootUrl_TW = "http://www.vendor.example/cht/corp-legal/end-user-agreement.php?viewmode=blank&vlang=tw";
    private static final String PrivacyUrl = "http://www.vendor.example/enu/corp-legal/privacy.php?viewmode=blank";
    /**
     * Privacy pages pair one-for-one with the agreement pages above, and onPrivateStatementClicked
     * chooses among them with the same locale tests.
     */
    private static final String PrivacyUrl_EN = "http://www.vendor.example/eng/corp-legal/privacy.php?viewmode=blank&vlang=us";
    private static final String PrivacyUrl_DE = "http://www.vendor.example/deu/corp-legal/privacy.php?viewmode=blank&vlang=de";
    private static final String PrivacyUrl_ES = "http://www.vendor.example/esp/corp-legal/privacy.php?viewmode=blank&vlang=es";
    private static final String PrivacyUrl_FR = "http://www.vendor.example/fra/corp-legal/privacy.php?viewmode=blank&vlang=fr";
    private static final String PrivacyUrl_IT = "http://www.vendor.example/ita/corp-legal/privacy.php?viewmode=blank&vlang=it";
    private static final String PrivacyUrl_JP = "http://www.vendor.example/jpn/corp-legal/privacy.php?viewmode=blank&vlang=jp";
    private static final String PrivacyUrl_KO = "http://www.vendor.example/kor/corp-legal/privacy.php?viewmode=blank&vlang=kr";
    private static final String PrivacyUrl_NL = "http://www.vendor.example/nld/corp-legal/privacy.php?viewmode=blank&vlang=nl";
    private static final String PrivacyUrl_PL = "http://www.vendor.example/plk/corp-legal/privacy.php?viewmode=blank&vlang=pl";
    private static final String PrivacyUrl_BR = "http://www.vendor.example/ptb/corp-legal/privacy.php?viewmode=blank&vlang=br";
    private static final String PrivacyUrl_RU = "http://www.vendor.example/rus/corp-legal/privacy.php?viewmode=blank&vlang=ru";
    private static final String PrivacyUrl_CN = "http://www.vendor.example/chs/corp-legal/privacy.php?viewmode=blank&vlang=cn";
    private static final String PrivacyUrl_TW = "http://www.vendor.example/cht/corp-legal/privacy.php?viewmode=blank&vlang=tw";

    /**
     * Set only by registerIconClickedListener and cleared in onDestroy; while null, five-tap
     * series are still counted but reported to no one.
     */
    private OnFragmentIconClickedListener mIconListener;

    public interface OnFragmentIconClickedListener {
        /**
         * Called once per completed series, after the counters reset, so five more quick taps fire
         * it again.
         */
        void onIconClicked5Times();
    }

    private static boolean isRegisteredToTest = false;

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Wraps the three values in one serializable AboutInfo so they travel in the fragment
     * arguments, which the framework restores when it recreates the fragment through the empty
     * constructor.
     */
    public static AboutFragment newInstance(int iconResId, String appName, String appVersion) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        AboutInfo info = new AboutInfo(iconResId, appName, appVersion);
        args.putSerializable(ARG_PARAM, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mAboutInfo keeps its null default, which setupView then dereferences.
        if (getArguments() != null) {
            mAboutInfo = (AboutInfo) getArguments().getSerializable(ARG_PARAM);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before anything else here reads mAboutInfo for the icon; it also wires the icon
        // taps into the counter.
        setupView(view);
        mAppInfoTextView = view.findViewById(R.id.txtAppVersion);
        TextView txtCopyright = view.findViewById(R.id.txtCopyright);
        // The string resource carries a "[TIME_END]" placeholder that is replaced with the current
        // year from Calendar in the default time zone, so the range never needs a resource update.
        txtCopyright.setText(getString(R.string.common_copyright_2018_nero_ag_and_its_licensors).replace("[TIME_END]",
                Calendar.getInstance().get(Calendar.YEAR) + ""));
        mAllrightTextView = view.findViewById(R.id.txtAllRight);
        TextView txtEULA = view.findViewById(R.id.txtEula);
        txtEULA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEULAClicked(view);
            }
        });

        TextView txtPrivacy = view.findViewById(R.id.txtPrivacy);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrivateStatementClicked(view);
            }
        });
        // Both calls must come after the findViewById calls above, because they write into
        // mAppInfoTextView and mAllrightTextView.
        setVersion();

        setCopyright();
    }

    public void registerIconClickedListener(OnFragmentIconClickedListener l) {
        mIconListener = l;
    }

    /**
     * Binds the icon image from AboutInfo and sends each icon tap to onIconClicked, which counts
     * taps toward the five-tap gesture.
     */
    private void setupView(View view) {
        ImageView icon = view.findViewById(R.id.imageViewIcon);
        icon.setImageResource(mAboutInfo.getIconResId());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIconClicked(view);
            }
        });

        TextView tv = view.findViewById(R.id.textview_channel);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Start of the current tap window in epoch milliseconds; zero means no window is open, since
     * any real clock reading is far more than 2000 past it.
     */
    private long mCurrentTime = 0;
    /**
     * Taps counted inside the current window, including the one that opened it.
     */
    private int mCurrentCount = 0;

    /**
     * The window is measured from its first tap and is not extended by later taps. Example: taps
     * at 0, 400, 800, 1200 and 1600 ms after the first raise the count to 5 and fire the listener;
     * if the fifth tap instead comes at 2100 ms, it opens a new window with count 1.
     */
    private void onIconClicked(View view) {
        if (System.currentTimeMillis() - mCurrentTime < 2000) {
            ++mCurrentCount;
            if (mCurrentCount >= 5) {
                mCurrentCount = 0;
                mCurrentTime = 0;
                if (mIconListener != null) {
                    mIconListener.onIconClicked5Times();
                }
            }
        } else {
            mCurrentTime = System.currentTimeMillis();
            mCurrentCount = 1;
        }
    }

    private void setCopyright() {
        // Matches the literal site text inside mAllrightTextView and styles it; a click sends an
        // ACTION_VIEW intent for the site's home page, so the system picks the browser.
        Link copyright = new Link("www.vendor.example").setTextColor(Color.parseColor("#007aff"))
                .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C")).setHighlightAlpha(0.4f)
                .setUnderlined(true).setBold(false).setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse("http://www.vendor.example/");
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                });

        // LinkBuilder applies spans to the text the view already holds, here the text from the
        // layout, so a later setText on this view would drop the link.
        LinkBuilder.on(mAllrightTextView).addLink(copyright).build();
    }

    private void setVersion() {
        // Joins name and version with a single space.
        mAppInfoTextView.setText(mAboutInfo.getAppName() + " " + mAboutInfo.getAppVersion());
    }

    /**
     * Compares only language and country, ignoring variant and script, and returns false rather
     * than throwing when either side is null.
     */
    private boolean isEqual(final Locale rawdata, Locale reference) {
        if (rawdata == null || reference == null) {
            return false;
        } else {
            return rawdata.getCountry().equals(reference.getCountry())
                    && rawdata.getLanguage().equals(reference.getLanguage());
        }
    }

    /**
     * Tests the default locale against each language in turn and stops at the first match, so the
     * order settles any overlap. Example: de_AT fails both Germany tests but matches the language
     * check and gets the German page, while en_GB matches nothing and falls through to the English
     * default.
     */
    private void onEULAClicked(View view) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url;
        Locale localeInfo = Locale.getDefault();
        if (isEqual(localeInfo, Locale.US)) {
        content_url = Uri.parse(RootUrl_EN);
        }
        else if (localeInfo.toString().startsWith("en_AU")){
        content_url = Uri.parse(RootUrl_EN);

        }
        else if (isEqual(localeInfo, Locale.GERMANY) || isEqual(localeInfo, Locale.GERMAN) ||
        localeInfo.toString().startsWith("de_PT") ||
        localeInfo.getLanguage().equalsIgnoreCase("de")) {
            content_url = Uri.parse(RootUrl_DE);
        }
        else if (localeInfo.toString().startsWith("es_ES")){
        content_url = Uri.parse(RootUrl_ES);
        }
        else if (isEqual(localeInfo, Locale.FRENCH) || isEqual(localeInfo, Locale.FRANCE))
        {
            content_url = Uri.parse(RootUrl_FR);
        }
        else if (localeInfo.equals(Locale.CANADA_FRENCH)) {
        content_url = Uri.parse(RootUrl_FR);
        }
        else if (isEqual(localeInfo, Locale.ITALIAN) || isEqual(localeInfo, Locale.ITALY)) {
            content_url = Uri.parse(RootUrl_IT);
        }
        else if (isEqual(localeInfo, Locale.JAPANESE) || isEqual(localeInfo, Locale.JAPAN)) {
            content_url = Uri.parse(RootUrl_JP);
        }
        else if (isEqual(localeInfo, Locale.KOREAN) || isEqual(localeInfo, Locale.KOREA)) {
            content_url = Uri.parse(RootUrl_KO);
        }
        else if (localeInfo.toString().startsWith("nl_NL") || localeInfo.toString().startsWith("nl_AW")) {
        content_url = Uri.parse(RootUrl_NL);
        }
        else if (localeInfo.toString().startsWith("pl_PL")){
        content_url = Uri.parse(RootUrl_PL);
        }
        else if (localeInfo.toString().startsWith("pt_BR")) {
        content_url = Uri.parse(RootUrl_BR);
        }
        else if (localeInfo.toString().startsWith("ru_RU")){
        content_url = Uri.parse(RootUrl_RU);
        }
        else if (isEqual(localeInfo, Locale.TAIWAN) || isEqual(localeInfo, Locale.TRADITIONAL_CHINESE)) {
        content_url = Uri.parse(RootUrl_TW);
        }
        else if (isEqual(localeInfo, Locale.SIMPLIFIED_CHINESE) || localeInfo.toString().startsWith("zh_PT")) {
        content_url = Uri.parse(RootUrl_CN);
        }
        else { // if all not, return default URL
            content_url = Uri.parse(RootUrl_EN);
        }

        // The page opens in whatever activity the system resolves for ACTION_VIEW on an http Uri.
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Uses the same ladder as onEULAClicked but picks from the privacy pages; Simplified Chinese
     * is tested first here, which gives the same results because zh_CN, zh_TW and the zh_PT prefix
     * cannot overlap.
     */
    private void onPrivateStatementClicked(View view) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url;

        Locale localeInfo = Locale.getDefault();
        if (isEqual(localeInfo, Locale.US)) {
        content_url = Uri.parse(PrivacyUrl_EN);
        }
        else if (localeInfo.toString().startsWith("en_AU")){
        content_url = Uri.parse(PrivacyUrl_EN);

        }
        else if (isEqual(localeInfo, Locale.GERMANY) || isEqual(localeInfo, Locale.GERMAN) ||
        localeInfo.toString().startsWith("de_PT") ||
        localeInfo.getLanguage().equalsIgnoreCase("de")) {
            content_url = Uri.parse(PrivacyUrl_DE);
        }
        else if (localeInfo.toString().startsWith("es_ES")){
        content_url = Uri.parse(PrivacyUrl_ES);
        }
        else if (isEqual(localeInfo, Locale.FRENCH) || isEqual(localeInfo, Locale.FRANCE))
        {
            content_url = Uri.parse(PrivacyUrl_FR);
        }
        else if (localeInfo.equals(Locale.CANADA_FRENCH)) {
        content_url = Uri.parse(PrivacyUrl_FR);
        }
        else if (isEqual(localeInfo, Locale.ITALIAN) || isEqual(localeInfo, Locale.ITALY)) {
            content_url = Uri.parse(PrivacyUrl_IT);
        }
        else if (isEqual(localeInfo, Locale.JAPANESE) || isEqual(localeInfo, Locale.JAPAN)) {
            content_url = Uri.parse(PrivacyUrl_JP);
        }
        else if (isEqual(localeInfo, Locale.KOREAN) || isEqual(localeInfo, Locale.KOREA)) {
            content_url = Uri.parse(PrivacyUrl_KO);
        }
        else if (localeInfo.toString().startsWith("nl_NL") || localeInfo.toString().startsWith("nl_AW")) {
            content_url = Uri.parse(PrivacyUrl_NL);
        }
        else if (localeInfo.toString().startsWith("pl_PL")){
            content_url = Uri.parse(PrivacyUrl_PL);
        }
        else if (localeInfo.toString().startsWith("pt_BR")) {
            content_url = Uri.parse(PrivacyUrl_BR);
        }
        else if (localeInfo.toString().startsWith("ru_RU")){
            content_url = Uri.parse(PrivacyUrl_RU);
        }
        else if (isEqual(localeInfo, Locale.SIMPLIFIED_CHINESE) || localeInfo.toString().startsWith("zh_PT")) {
            content_url = Uri.parse(PrivacyUrl_CN);
        }
        else if (isEqual(localeInfo,Locale.TAIWAN) || isEqual(localeInfo, Locale.TRADITIONAL_CHINESE)) {
            content_url = Uri.parse(PrivacyUrl_TW);
        }
        else { // if all not, return default URL
            content_url = Uri.parse(PrivacyUrl_EN);
        }

        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the host's listener, so the fragment holds no reference to it after destruction
        // and later icon taps notify no one.
        mIconListener = null;
    }
}
