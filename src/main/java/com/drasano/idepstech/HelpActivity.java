/*
 * Shows one bundled PDF chosen from the launch intent's "type" extra, above a three-tab
 * question-and-answer panel. onCreate reads the type, initView binds the views and selects tab 1,
 * then loadPdf picks an asset name from the type, the UI language and the stored connect type or
 * build flavor, and streams it into the PDFView. Tab clicks go through onClick to changeUi, which
 * swaps the underline and answer text. The PDFView is recycled on destroy.
 */
package com.drasano.idepstech;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout layoutExplain1, layoutExplain2;
    private TextView tvExplain1, tvExplain2;
    private TextView tvProblem1, tvProblem2, tvProblem3;
    private View head1Line, head2Line, head3Line, explainLine;
    private PDFView pdfView;
    private int type = 0;//0：使用指南，1：隐私协议，2：用户协议 3.注册协议

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setStateBarShow(false);
        // A missing extra falls back to GlobalState.INTENT_HELP, the guide document.
        type = getIntent().getIntExtra("type",GlobalState.INTENT_HELP);
        // initView must run before loadPdf, because loadPdf uses the pdfView field that initView
        // assigns.
        initView();
        loadPdf();
    }

    private void loadPdf() {
        // The language flag only picks between the Chinese and English copy of each document.
        // Every other language gets the English file.
        boolean isChinese = MultiLanguageUtil.isChinese(this);
        String pdfName = null;
        switch (type){
            case GlobalState.INTENT_HELP:
                // The guide depends on how the device is connected: the USB constant selects the
                // USB guide, and every other stored connect type gets the Wi-Fi guide.
                if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB){//USB
                    pdfName = isChinese ? "sansisco_usb_help_ch.pdf" : "sansisco_usb_help_en.pdf" ;
                }else {//wifi
                    pdfName = isChinese ? "sansisco_wifi_help_ch.pdf" : "sansisco_wifi_help_en.pdf" ;
                }
                break;
            case GlobalState.INTENT_AGREEMENT:
                // In this flavor, the agreement, user protocol and register cases all load the
                // same agreement file.
                if (FlavorUtils.isEutto()){
                    pdfName = isChinese ? "eutto_agreement_ch.pdf" : "eutto_agreement_en.pdf" ;
                }else {
                    pdfName = isChinese ? "sansisco_privacy_ch.pdf" : "sansisco_privacy_en.pdf" ;
                }
                break;
            case GlobalState.INTENT_USER_PROTOCOL:
                if (FlavorUtils.isEutto()){
                    pdfName = isChinese ? "eutto_agreement_ch.pdf" : "eutto_agreement_en.pdf" ;
                }else {
                    pdfName = isChinese ? "sansisco_user_protocol_ch.pdf" : "sansisco_user_protocol_en.pdf" ;
                }
                break;
            case GlobalState.INTENT_REGISTER:
                if (FlavorUtils.isEutto()){
                    pdfName = isChinese ? "eutto_agreement_ch.pdf" : "eutto_agreement_en.pdf" ;
                }else {
                    pdfName = isChinese ? "sansisco_register_cn.pdf" : "sansisco_register_en.pdf" ;
                }
                break;
        }
        // The name is resolved as a path in the app's assets. Page 0 opens first, each page is
        // scaled to the view's width, pages are 10 dp apart, annotations are drawn, and there is
        // no scroll handle.
        pdfView.fromAsset(pdfName)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {

                    }
                })
                .onLoad(new OnLoadCompleteListener(){
                    @Override
                    public void loadComplete(int nbPages) {

                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {

                    }
                })
                .scrollHandle(null)
                .spacing(10) // in dp
                .enableAnnotationRendering(true)
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }


    private void initView() {
        pdfView = findViewById(R.id.pdfView);
        findViewById(R.id.btn_return).setOnClickListener(this);
        head1Line = findViewById(R.id.view_head1);
        head2Line = findViewById(R.id.view_head2);
        head3Line = findViewById(R.id.view_head3);
        explainLine = findViewById(R.id.view_line_explain);
        tvProblem1 = findViewById(R.id.tv_question1);
        tvProblem1.setOnClickListener(this);
        tvProblem2 = findViewById(R.id.tv_question2);
        tvProblem2.setOnClickListener(this);
        tvProblem3 = findViewById(R.id.tv_question3);
        tvProblem3.setOnClickListener(this);
        layoutExplain1 = findViewById(R.id.layout_explain1);
        layoutExplain2 = findViewById(R.id.layout_explain2);
        tvExplain1 = findViewById(R.id.tv_question_explain1);
        tvExplain2 = findViewById(R.id.tv_question_explain2);
        changeUi(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_return:
                finish();
                break;
            case R.id.tv_question1:
                changeUi(1);
                break;
            case R.id.tv_question2:
                changeUi(2);
                break;
            case R.id.tv_question3:
                changeUi(3);
                break;
        }
    }

    /**
     * The index is the tab number, 1 to 3. Its underline is shown and the others hidden. Index 1
     * also shows the second answer block and its divider line, so only the first tab has two
     * answers. Any index other than 1 or 2 gets the third answer text.
     */
    private void changeUi(int index){
        head1Line.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
        head2Line.setVisibility(index == 2 ? View.VISIBLE : View.INVISIBLE);
        head3Line.setVisibility(index == 3 ? View.VISIBLE : View.INVISIBLE);
        explainLine.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
        layoutExplain2.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
        tvExplain1.setText(index == 1 ? getResources().getString(R.string.txt_help_answer_1_1)
                : index == 2 ? getResources().getString(R.string.txt_help_answer_2)
                : getResources().getString(R.string.txt_help_answer_3));
        // The second answer is given the same text every time, but it is only visible while tab 1
        // is selected.
        tvExplain2.setText(getString(R.string.txt_help_answer_1_2));
    }

    @Override
    protected void onDestroy() {
        // This frees the viewer's rendering resources before the base class tears the activity
        // down.
        pdfView.recycle();
        super.onDestroy();
    }
}
