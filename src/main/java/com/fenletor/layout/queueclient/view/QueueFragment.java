/*
 * Builds a queue-ticket screen from the BuildInfo argument and the QueueCustomization and
 * QueueConfig singletons, then takes a party size from an on-screen digit pad, optionally a masked
 * phone number and a category, and sends them as a QueueRequestDAO through QueueWebService. A
 * successful reply shows the ticket number and starts a 20-second print timeout, which ends in
 * stopPrintTimeoutTimer either from outside or on expiry, and that re-enables and clears the
 * screen. Mode flags set through the chained setters only take effect when toggleOverlayDisplay is
 * called, which shows a bilingual overlay and disables the keypads. Several timers (phone masking,
 * quota dialog reopen, print timeout, period reload) and a blink loop share the keypad fields and
 * are stopped in onDetach.
 */
package com.fenletor.layout.queueclient.view;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenletor.common.R;
import com.fenletor.layout.queueclient.QueueClient;
import com.fenletor.layout.queueclient.QueueResponseListener;
import com.fenletor.layout.queueclient.QueueWebService;
import com.fenletor.layout.queueclient.adapter.CategoryAdapter;
import com.fenletor.layout.queueclient.model.BuildInfo;
import com.fenletor.layout.queueclient.model.Period;
import com.fenletor.layout.queueclient.model.QueueConfig;
import com.fenletor.layout.queueclient.model.QueueCustomization;
import com.fenletor.layout.queueclient.model.QueueRequestDAO;
import com.fenletor.layout.queueclient.model.QueueResponseDAO;
import com.fenletor.utils.CommonUtils;
import com.fenletor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueueFragment extends Fragment {
    public static final String TAG = QueueFragment.class.getSimpleName();
    private static final String BUILD_INFO = "buildInfo";
    private static final String IVRS_ENG = "2";
    private static final String IVRS_YUE = "1";
    /**
     * Party-size field filled only by the digit pad; its text is also what validateRequest parses
     * and submitRequestTicket sends.
     */
    EditText numOfPeople;
    /**
     * Shows the ticket number from a successful reply; inUse treats a non-empty value here as the
     * screen being busy.
     */
    EditText waitingNumberField;
    /**
     * Shows the phone number masked with '*', except for the most recent digit during the
     * one-second reveal window.
     */
    EditText telephoneField;
    ViewGroup telephonePad;
    Timer timeoutTimer = null;
    Timer exceedQuotaDialogReopenTimer = null;
    Timer hideTelNumberTimer;
    /**
     * Holds the real phone digits while telephoneField shows stars; this is what validateTel
     * checks and what is sent as the tel value. Its length always equals the length of
     * telephoneField's text.
     */
    private String hiddenTelNumber = "";
    boolean sufficientTableModeEnabled = false;
    boolean serviceDisabled = false;
    boolean breakTimeEnabled = false;
    boolean queuingQuotaExceed = false;
    boolean serverConnectionSucceeded = true;
    /**
     * Stays empty unless a category is picked in the category grid, in which case it is sent with
     * the request.
     */
    String category = "";
    /**
     * Sent as the language value of the request; setButtonColor reads it to give the matching
     * language button its fixed selected look.
     */
    String ivrsCode = IVRS_YUE;
    GridView categoryGridView;
    CategoryAdapter categoryAdapter;
    /**
     * Set by initPeriod only when a configured period is active now; it feeds the category grid
     * and the reload time.
     */
    private Period period;
    private Timer periodTimer;
    private Handler blinkHandler = new Handler();
    private boolean flash = true;
    /**
     * Delay in milliseconds between blink steps, so a full yellow-and-back cycle takes 900 ms.
     */
    private int interval = 450;
    private boolean blinking = false;
    /**
     * Each run flips the submit buttons' look once and re-posts itself after interval. The re-post
     * sits inside the try, so an exception from flashSubmitButton also ends the loop.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                flashSubmitButton();
                blinkHandler.postDelayed(blinkRunnable, interval); //timer length in ms
            } catch (Exception e) {
            }
        }
    };
    /**
     * The first ten ids must stay in digit order, because the click handler uses the array index
     * as the digit typed: index 3 appends "3".
     */
    static int[] buttonResList = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9, R.id.breset, R.id.bsubmit};
    /**
     * Static, so each onCreateView overwrites the entries with the buttons of the newest view;
     * disableScreen and enableButtons act on whatever was bound last.
     */
    static Button[] buttonList = new Button[buttonResList.length];
    /**
     * Indexes 0 to 9 are the phone digits and are read as the typed digit; every later id has its
     * own branch in the click handler.
     */
    static int[] telButtonResList = {R.id.telB0, R.id.telB1, R.id.telB2, R.id.telB3, R.id.telB4, R.id.telB5, R.id.telB6, R.id.telB7, R.id.telB8, R.id.telB9,
            R.id.tel_backspace, R.id.tel_breset, R.id.ivrsLangYue, R.id.ivrsLangEng, R.id.telBSubmit, R.id.tel_back, R.id.tel_skip};
    static Button[] telButtonList = new Button[telButtonResList.length];
    /**
     * Buttons that blink while input is pending; getSubmitButtons looks these ids up in the
     * activity and adds any category grid buttons.
     */
    static int[] submitButtonResList = {R.id.bsubmit, R.id.tel_skip, R.id.telBSubmit};
    static Button[] submitButtonList = new Button[submitButtonResList.length];
    /**
     * Used only so that the dialog's confirm button gets the shared button styling.
     */
    static int[] exceedQuotaButtonResList = {R.id.dialog_confirm_button};

    public QueueFragment() {

    }

    /**
     * Packs the BuildInfo into the arguments under BUILD_INFO, where onCreateView reads it back.
     */
    public static QueueFragment newInstance(BuildInfo buildInfo) {
        Bundle args = new Bundle();
        args.putSerializable(BUILD_INFO, buildInfo);

        QueueFragment fragment = new QueueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_queue, container, false);

        // Without arguments there is no BuildInfo, so only the error panel is shown and none of
        // the keypad fields are bound.
        if (getArguments() == null) {
            rootView.findViewById(R.id.layout_queue_error).setVisibility(View.VISIBLE);
            TextView queueError = rootView.findViewById(R.id.queue_error_detail);
            queueError.setText(R.string.queue_init_layout_error_init_error);
            return rootView;
        }

        // A BuildInfo flagged with an error shows its messages separated by blank lines instead of
        // the queue screen.
        BuildInfo buildInfo = (BuildInfo) getArguments().getSerializable(BUILD_INFO);
        // Download error
        if (buildInfo.getError()) {
            rootView.findViewById(R.id.layout_queue_error).setVisibility(View.VISIBLE);
            TextView queueError = rootView.findViewById(R.id.queue_error_detail);
            queueError.setText(getString(R.string.queue_init_layout_error_download_error,
                    TextUtils.join("\n\n", buildInfo.getMessagesList())));
            return rootView;
        }

        // Landscape A is the fallback when the layout value matches none of the four cases.
        int resId = R.layout.queue_landscape_a;

        switch (buildInfo.getLayout()) {
            case PORTRAIT_A:
                resId = R.layout.queue_portrait_a;
                break;
            case PORTRAIT_B:
                resId = R.layout.queue_portrait_b;
                break;
            case LANDSCAPE_A:
                resId = R.layout.queue_landscape_a;
                break;
            case LANDSCAPE_B:
                resId = R.layout.queue_landscape_b;
                break;
        }

        // The chosen layout is inflated into topLevelLayout and attached right away, so the
        // findViewById calls below see its views.
        inflater.inflate(resId, (ViewGroup) rootView.findViewById(R.id.topLevelLayout), true);

        // One decoded logo bitmap is used for both the print header and the overlay logo.
        if (new File(QueueClient.IMAGE_LOGO_MAIN_DIR).exists()) {
            ImageView printHeadField = (ImageView) rootView.findViewById(R.id.printHeadField);
            Bitmap bitmap = BitmapFactory.decodeFile(QueueClient.IMAGE_LOGO_MAIN_DIR);
            printHeadField.setImageBitmap(bitmap);

            ImageView overheadMessageLogo = (ImageView) rootView.findViewById(R.id.overheadMessageLogo);
            overheadMessageLogo.setImageBitmap(bitmap);
        }

        // A background image file on disk takes precedence; only without it is the configured
        // background color used.
        if (new File(QueueClient.IMAGE_BACKGROUND_DIR).exists()) {
            Drawable bg = Drawable.createFromPath(QueueClient.IMAGE_BACKGROUND_DIR);
            rootView.findViewById(R.id.topLevelLayout).setBackground(bg);
        } else {
            rootView.findViewById(R.id.topLevelLayout).setBackgroundColor(Color.parseColor(QueueCustomization.getInstance().getBackground()));
        }
        // Telepad / exceed quota dialog BG Color
        rootView.findViewById(R.id.telephonePadInner).setBackgroundColor(Color.parseColor(QueueCustomization.getInstance().getSubBackground()));
        rootView.findViewById(R.id.exceed_quota_confirm_inner).setBackgroundColor(Color.parseColor(QueueCustomization.getInstance().getSubBackground()));
        // Your No. text (Chi / Eng)
        ((TextView) rootView.findViewById(R.id.yourNumberField)).setText(QueueCustomization.getInstance().getYourNumberFieldTextZh());
        ((TextView) rootView.findViewById(R.id.yourNumberField_2)).setText(QueueCustomization.getInstance().getYourNumberFieldTextEn());
        // Your No. font size
        ((TextView) rootView.findViewById(R.id.yourNumberField)).setTextSize(QueueCustomization.getInstance().getYourNumberFieldSizeZh());
        ((TextView) rootView.findViewById(R.id.yourNumberField_2)).setTextSize(QueueCustomization.getInstance().getYourNumberFieldSizeEn());
        // Your No. font
        ((TextView) rootView.findViewById(R.id.yourNumberField)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getYourNumberFieldFont()));
        ((TextView) rootView.findViewById(R.id.yourNumberField_2)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getYourNumberFieldFont()));
        // Your No. font to bold
        ((TextView) rootView.findViewById(R.id.yourNumberField)).setTypeface(Typeface.DEFAULT_BOLD);
        ((TextView) rootView.findViewById(R.id.yourNumberField_2)).setTypeface(Typeface.DEFAULT_BOLD);
        // Waiting Number font color and size
        ((TextView) rootView.findViewById(R.id.waitingNumberField)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getWaitingNumFont()));
        ((TextView) rootView.findViewById(R.id.waitingNumberField)).setTextSize(QueueCustomization.getInstance().getWaitingNumSize());
        // Terms Field Chi / Eng
        ((TextView) rootView.findViewById(R.id.termsFieldChi)).setText(QueueCustomization.getInstance().getTermsFieldTextZh());
        ((TextView) rootView.findViewById(R.id.termsFieldEng)).setText(QueueCustomization.getInstance().getTermsFieldTextEn());
        // Terms Field Chi / Eng font size
        ((TextView) rootView.findViewById(R.id.termsFieldChi)).setTextSize(QueueCustomization.getInstance().getTermsFieldSizeZh());
        ((TextView) rootView.findViewById(R.id.termsFieldEng)).setTextSize(QueueCustomization.getInstance().getTermsFieldSizeEn());
        // Terms Field Chi / Eng font color
        ((TextView) rootView.findViewById(R.id.termsFieldChi)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getTermsFieldFont()));
        ((TextView) rootView.findViewById(R.id.termsFieldEng)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getTermsFieldFont()));
        // Instructions Chi / Eng
        ((TextView) rootView.findViewById(R.id.instruction_chi)).setText(QueueCustomization.getInstance().getInstructionsTextZh());
        ((TextView) rootView.findViewById(R.id.instruction_eng)).setText(QueueCustomization.getInstance().getInstructionsTextEn());
        // Instructions Chi / Eng size
        ((TextView) rootView.findViewById(R.id.instruction_chi)).setTextSize(QueueCustomization.getInstance().getInstructionsSizeZh());
        ((TextView) rootView.findViewById(R.id.instruction_eng)).setTextSize(QueueCustomization.getInstance().getInstructionsSizeEn());
        // Instructions Chi / Eng color
        ((TextView) rootView.findViewById(R.id.instruction_chi)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getInstructionsFont()));
        ((TextView) rootView.findViewById(R.id.instruction_eng)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getInstructionsFont()));
        // Instructions Chi / Eng to be bold
        ((TextView) rootView.findViewById(R.id.instruction_chi)).setTypeface(Typeface.DEFAULT_BOLD);
        ((TextView) rootView.findViewById(R.id.instruction_eng)).setTypeface(Typeface.DEFAULT_BOLD);
        // Telephone Instructions Chi / Eng
        ((TextView) rootView.findViewById(R.id.tel_instructions_chi)).setText(QueueCustomization.getInstance().getTelInstructionsTextZh());
        ((TextView) rootView.findViewById(R.id.tel_instructions_eng)).setText(QueueCustomization.getInstance().getTelInstructionsTextEn());
        // Telephone Instructions Chi / Eng font size
        ((TextView) rootView.findViewById(R.id.tel_instructions_chi)).setTextSize(QueueCustomization.getInstance().getTelInstructionsSizeZh());
        ((TextView) rootView.findViewById(R.id.tel_instructions_eng)).setTextSize(QueueCustomization.getInstance().getTelInstructionsSizeEn());
        // Telephone Instructions Chi / Eng font color
        ((TextView) rootView.findViewById(R.id.tel_instructions_chi)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getTelInstructionsFont()));
        ((TextView) rootView.findViewById(R.id.tel_instructions_eng)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getTelInstructionsFont()));
        // Telephone Instructions Chi / Eng font bold
        ((TextView) rootView.findViewById(R.id.tel_instructions_chi)).setTypeface(Typeface.DEFAULT_BOLD);
        ((TextView) rootView.findViewById(R.id.tel_instructions_eng)).setTypeface(Typeface.DEFAULT_BOLD);
        // Quota Exceed Chi/Eng Text
        ((TextView) rootView.findViewById(R.id.exceed_quota_chi)).setText(QueueCustomization.getInstance().getQuotaExceedTextZh());
        ((TextView) rootView.findViewById(R.id.exceed_quota_eng)).setText(QueueCustomization.getInstance().getQuotaExceedTextEn());
        // Quota Exceed Chi/Eng Text size
        ((TextView) rootView.findViewById(R.id.exceed_quota_chi)).setTextSize(QueueCustomization.getInstance().getQuotaExceedSizeZh());
        ((TextView) rootView.findViewById(R.id.exceed_quota_eng)).setTextSize(QueueCustomization.getInstance().getQuotaExceedSizeEn());
        // Quota Exceed Chi/Eng Text bold
        ((TextView) rootView.findViewById(R.id.exceed_quota_chi)).setTypeface(Typeface.DEFAULT_BOLD);
        ((TextView) rootView.findViewById(R.id.exceed_quota_eng)).setTypeface(Typeface.DEFAULT_BOLD);

        // Both entry fields get a top-to-bottom gradient from the configured colors. TYPE_NULL
        // keeps the system keyboard closed, so text only arrives through the on-screen pads.
        numOfPeople = (EditText) rootView.findViewById(R.id.numberOfPeopleField);
        numOfPeople.setBackground(
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        Color.parseColor(QueueCustomization.getInstance().getNumOfPplFieldTop()),
                        Color.parseColor(QueueCustomization.getInstance().getNumOfPplFieldBottom())
                })
        );
        numOfPeople.setTextColor(Color.parseColor(QueueCustomization.getInstance().getNumOfPplFieldFont()));
        numOfPeople.setInputType(InputType.TYPE_NULL);

        waitingNumberField = (EditText) rootView.findViewById(R.id.waitingNumberField);
        waitingNumberField.setInputType(InputType.TYPE_NULL);

        telephonePad = rootView.findViewById(R.id.telephonePad);
        telephoneField = (EditText) rootView.findViewById(R.id.telephoneField);
        telephoneField.setBackground(
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        Color.parseColor(QueueCustomization.getInstance().getNumOfPplFieldTop()),
                        Color.parseColor(QueueCustomization.getInstance().getNumOfPplFieldBottom())
                })
        );
        telephoneField.setInputType(InputType.TYPE_NULL);

        // Every id produced by Utils.concatAll from the digit pad, phone pad and dialog id arrays
        // gets the shared state-based button look.
        for (int id : Utils.concatAll(buttonResList, telButtonResList, exceedQuotaButtonResList)) {
            setButtonColor((Button) rootView.findViewById(id));
        }

        for (int i = 0; i < buttonResList.length; i++) {
            //noinspection ConstantConditions,ConstantConditions
            // Locating buttons in layout
            Button button = (Button) rootView.findViewById(buttonResList[i]);
            buttonList[i] = button;

            final int index = i;
            //noinspection ConstantConditions,ConstantConditions
            button.setOnClickListener(view -> {
                // Reset clears both fields and stops blinking, and like a digit press restarts the
                // five-second countdown before the quota dialog state is re-applied.
                if (button.getId() == R.id.breset) {
                    scheduleReopenExceedQuotaDialog();
                    numOfPeople.setText("");
                    waitingNumberField.setText("");
                    stopFlashingSubmitButton();
                } else if (button.getId() == R.id.bsubmit) {
                    // Submit cancels that countdown so the dialog is not re-applied while a
                    // request is being prepared.
                    cancelExceedQuotaDialogReopenTimer();
                    preformSubmit();
                } else {
                    scheduleReopenExceedQuotaDialog();

                    // The party size holds at most two digits; a third press starts over, so "12"
                    // then 5 gives "5".
                    if (!TextUtils.isEmpty(numOfPeople.getText().toString())
                            && numOfPeople.getText().toString().length() >= 2) {
                        numOfPeople.setText("");
                    }

                    // A leading zero is not shown, so pressing 0 on an empty field does nothing;
                    // after "12", pressing 0 clears the field and also stops here, leaving it
                    // empty.
                    if ((TextUtils.isEmpty(numOfPeople.getText().toString()) || numOfPeople.getText().toString().length() == 0)
                            && index == 0) {
                        //No need to show "0" in default stage.
                        return;
                    }

                    // Each digit appended restarts blinking on the submit buttons to prompt the
                    // user to confirm.
                    String newText = numOfPeople.getText().toString() + "" + index;
                    numOfPeople.setText(newText);
                    startFlashingSubmitButton();
                }
            });
        }

        // Without the language choice, the phone reset button spans three grid columns at full
        // width and the view tagged "ivrsLang" is hidden.
        if (!QueueConfig.getInstance().isHasIvrs()) {
            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) rootView.findViewById(R.id.tel_breset).getLayoutParams();
            layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 3);
            layoutParams.width = getActivity().getResources().getDimensionPixelOffset(R.dimen.digit_button_layout_full_width);
            layoutParams.rightMargin = 0;

            rootView.findViewById(R.id.tel_breset).setLayoutParams(layoutParams);
            rootView.findViewWithTag("ivrsLang").setVisibility(View.GONE);
        }

        for (int i = 0; i < telButtonResList.length; i++) {
            //noinspection ConstantConditions,ConstantConditions
            Button button = (Button) rootView.findViewById(telButtonResList[i]);
            telButtonList[i] = button;

            final int index = i;
            //noinspection ConstantConditions,ConstantConditions
            button.setOnClickListener(view -> {
                // Backspace drops the last real digit and reveals the new last one: with "1234"
                // shown as "****", the result is hidden "123" and field "**3", and the mask timer
                // is restarted.
                if (button.getId() == R.id.tel_backspace) {
                    if (hiddenTelNumber.length() > 0) {
                        scheduleHideTelNumber();
                        hiddenTelNumber = hiddenTelNumber.substring(0, hiddenTelNumber.length() - 1);

                        String newText = hiddenTelNumber.length() == 0
                                ? ""
                                : telephoneField.getText()
                                .toString()
                                .substring(0, telephoneField.getText().toString().length() - 2)
                                + hiddenTelNumber.charAt(hiddenTelNumber.length() - 1);

                        telephoneField.setText(newText);
                    }
                } else if (button.getId() == R.id.tel_skip) {
                    resetTelephoneInput();
                    stopFlashingSubmitButton();
                    disableScreen();
                    submitRequestTicket();
                } else if (button.getId() == R.id.telBSubmit) {
                    // Submit only sends when validateTel accepts the number; otherwise the
                    // configured message is shown and the pad stays open.
                    if (validateTel()) {
                        stopFlashingSubmitButton();
                        disableScreen();
                        submitRequestTicket();
                    } else {
                        CommonUtils.printToast(getActivity(), QueueConfig.getInstance().getInputTelMsg());
                    }
                } else if (button.getId() == R.id.tel_back) {
                    enableButtons();
                    closeTelephoneInput();
                } else if (button.getId() == R.id.tel_breset) {
                    resetTelephoneInput();
                } else if (button.getId() == R.id.ivrsLangYue) {
                    ivrsCode = IVRS_YUE;
                    setButtonColor(rootView.findViewById(R.id.ivrsLangYue));
                    setButtonColor(rootView.findViewById(R.id.ivrsLangEng));
                } else if (button.getId() == R.id.ivrsLangEng) {
                    ivrsCode = IVRS_ENG;
                    setButtonColor(rootView.findViewById(R.id.ivrsLangYue));
                    setButtonColor(rootView.findViewById(R.id.ivrsLangEng));
                } else {
                    // Input is capped at eight digits, so the number sent is either empty or
                    // exactly eight digits long.
                    if (telephoneField.getText().toString().length() >= 8) return;

                    scheduleHideTelNumber();

                    int textLen = hiddenTelNumber.length();
                    hiddenTelNumber += "" + index;

                    // Shows stars for the earlier digits and the new digit in clear: hidden "12"
                    // plus 3 gives "123" and field "**3", masked to "***" one second later.
                    String newText = new String(new char[textLen]).replace("\0", "*") + "" + index;
                    telephoneField.setText(newText);
                    startFlashingSubmitButton();
                }
            });
        }

        // Runs after the keypads are wired because it may hide bsubmit and hand submission to the
        // category grid.
        initPeriod(rootView);

        View exceedQuotaConfirm = rootView.findViewById(R.id.exceed_quota_confirm);
        //noinspection ConstantConditions,ConstantConditions
        exceedQuotaConfirm.findViewById(R.id.dialog_confirm_button).setOnClickListener((view) -> {
            exceedQuotaConfirm.setVisibility(View.GONE);
            scheduleReopenExceedQuotaDialog();
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
    }

    /**
     * With phone input configured, the screen is disabled before the pad is shown, so
     * disableScreen dims only the digit pad and the phone pad stays usable. Without it, the
     * request is sent right away.
     */
    private void preformSubmit() {
        if (validateRequest()) {
            if (QueueConfig.getInstance().isInputTel()) {
                disableScreen();
                telephonePad.setVisibility(View.VISIBLE);
            } else {
                stopFlashingSubmitButton();
                disableScreen();
                submitRequestTicket();
            }
        }
    }

    /**
     * Rejects an empty or zero party size. A size above the configured maximum clears the field,
     * shows the configured message and applies the quota dialog state; for example, with maximum
     * 8, an entry of 10 is refused.
     */
    private boolean validateRequest() {
        String numOfPpl = numOfPeople.getText().toString();
        if (TextUtils.isEmpty(numOfPpl)) {
            return false;
        } else if (Integer.valueOf(numOfPpl) == 0) {
            return false;
        } else {
            int maxRequest = Integer.valueOf(QueueConfig.getInstance().getMaxRequest());

            if (Integer.valueOf(numOfPpl) > maxRequest) {
                numOfPeople.setText("");
                CommonUtils.printToast(getActivity(), QueueConfig.getInstance().getMaxRequestMsg());

                toggleExceedQuotaDialog();

                return false;
            }

            return true;
        }
    }

    /**
     * Builds the request from the current party size, real phone digits, category and language
     * code. The screen stays disabled until the reply, or the print timeout after a successful
     * reply, re-enables it.
     */
    private void submitRequestTicket() {
        QueueRequestDAO requestDAO = new QueueRequestDAO();
        requestDAO.setShopCode(QueueConfig.getInstance().getShopCode());
        requestDAO.setPpl(numOfPeople.getText().toString());
        requestDAO.setTel(hiddenTelNumber);
        requestDAO.setCategory(category);
        requestDAO.setIvrsLang(ivrsCode);
        QueueWebService.getInstance().new QueueWebServiceTask().execute(requestDAO);

        QueueWebService.getInstance().setResponseListener(new QueueResponseListener() {
            @Override
            public void responseSuccessfully(QueueResponseDAO responseDAO) {
                // The print timeout is started on the fragment registered under the "queue" tag.
                QueueFragment queueFragment = (QueueFragment) getFragmentManager().findFragmentByTag("queue");

                if (responseDAO.getException() == null) {
                    // Only a response of exactly "success" shows the ticket; the screen then stays
                    // disabled until stopPrintTimeoutTimer runs. Any other response re-enables and
                    // clears the screen at once.
                    if (responseDAO.getResponse().matches("success")) {
                        String ticketNum = responseDAO.getTicketNumber();
                        waitingNumberField.setText(ticketNum);

                        queueFragment.startPrintTimeoutTimer();

                        resetTelephoneInput();
                        closeTelephoneInput();
                    } else {
                        enableScreen();
                    }
                } else {
                    CommonUtils.printToast(getActivity(), getString(R.string.queue_response_error) + "\n" + responseDAO.getException().getMessage());
                    enableScreen();
                }
            }

            @Override
            public void responseFailed(String errorText) {
                Log.i(TAG, "responseFailed: " + errorText);
                CommonUtils.printToast(getActivity(), getString(R.string.queue_response_error));
                enableScreen();
            }

            @Override
            public void onCancelled() {
                Log.i(TAG, "onCancelled: ");
                enableScreen();
            }
        });
    }

    /**
     * Picks the first configured period that is active now, stops scanning there, and schedules
     * reload for the next boundary: the end of the active period, or otherwise the start of the
     * next one.
     */
    private void initPeriod(View rootView) {
        Log.i(TAG, "initPeriod: ");
        Calendar currentDate = Calendar.getInstance();
        List<Period> periodList = QueueConfig.getInstance().getPeriodList();
        if (periodList == null) return;

        Period previousPeriod = new Period();

        boolean isCurrentPeriod = false;
        for (int i = 0; i < periodList.size() && !isCurrentPeriod; i++) {
            previousPeriod = periodList.get(i);
            isCurrentPeriod = previousPeriod.isActivePeriod(currentDate);
        }

        if (isCurrentPeriod) {
            period = previousPeriod;

            // With more than one category for today, the plain submit button is hidden and each
            // category in the grid submits instead.
            if (period.getCategoryForToday().size() > 1) {
                rootView.findViewById(R.id.bsubmit).setVisibility(View.INVISIBLE);
                setPeriodButtons(rootView);
            }
        }

        // With an empty period list there is no boundary to wait for, so no reload is scheduled.
        if (periodList.size() <= 0) return;

        periodTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                reload();
            }
        };

        Calendar mDate = Calendar.getInstance();
        String fromTime;

        if (isCurrentPeriod) {
            fromTime = period.getTo();
        } else {
            Period nextPeriod = getNextPeriod(currentDate);
            fromTime = nextPeriod.getFrom();

            // minutes are zero-padded to two digits
            String minute = "" + currentDate.get(Calendar.MINUTE);
            // The zero-padded "HH:mm" form lets times be compared as strings: 9:05 becomes
            // "09:05", which sorts before "11:30".
            String time = (currentDate.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + currentDate.get(Calendar.HOUR_OF_DAY) + ":" + (minute.length() == 1 ? "0" + minute : minute);
            // A start earlier than now means getNextPeriod wrapped to the earliest period, so the
            // reload moves to tomorrow; the lenient Calendar turns day 31 + 1 into the first of
            // the next month.
            if (nextPeriod.getFrom().compareTo(time) < 0) {
                mDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) + 1);
            }
        }

        String[] mTime = fromTime.split(":");
        mDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mTime[0]));
        mDate.set(Calendar.MINUTE, Integer.parseInt(mTime[1]));
        // The timer fires two seconds into the boundary minute, so the reloaded screen sees the
        // new period as active or ended.
        mDate.set(Calendar.SECOND, 2);
        periodTimer.schedule(timerTask, mDate.getTime());

        Log.i(TAG, "initPeriod: set periodTimer " + String.format("%1$tA %1$tb %1$td %1$tY at %1$tI:%1$tM %1$Tp", mDate));
        Log.i(TAG, "initPeriod: set periodTimer " + String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", mDate));
    }

    /**
     * Picking a category stores it and goes through the same validation and optional phone step as
     * the plain submit button.
     */
    private void setPeriodButtons(View rootView) {
        categoryGridView = (GridView) rootView.findViewById(R.id.category_gridview);
        categoryAdapter = new CategoryAdapter(getActivity(), period, selectedCategory -> {
            category = selectedCategory;
            preformSubmit();
        });
        categoryGridView.setAdapter(categoryAdapter);
    }

    /**
     * Returns the period with the earliest start still later than now. If none is left today, it
     * wraps to the earliest start of all; for example, with starts "11:00" and "17:30" at "20:15",
     * it returns the "11:00" period.
     */
    private Period getNextPeriod(Calendar currentDate) {
        List<Period> periodList = QueueConfig.getInstance().getPeriodList();
        Period nextPeriod = null;

        // minutes are zero-padded to two digits
        String minute = "" + currentDate.get(Calendar.MINUTE);
        String time = (currentDate.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + currentDate.get(Calendar.HOUR_OF_DAY) + ":" + (minute.length() == 1 ? "0" + minute : minute);
        Period earliestPeriod = null;
        for (int i = 0; i < periodList.size(); i++) {
            Period period = periodList.get(i);
            if (time.compareTo(period.getFrom()) < 0 && (nextPeriod == null || period.getFrom().compareTo(nextPeriod.getFrom()) < 0)) {
                nextPeriod = period;
            }
            if (earliestPeriod == null || period.getFrom().compareTo(earliestPeriod.getFrom()) < 0) {
                earliestPeriod = period;
            }
        }

        return nextPeriod == null ? earliestPeriod : nextPeriod;
    }

    /**
     * Each digit or backspace restarts a one-second countdown, after which every digit is shown as
     * '*'. The text is built on the timer thread and set on the UI thread.
     */
    private void scheduleHideTelNumber() {
        if (hideTelNumberTimer != null) {
            hideTelNumberTimer.cancel();
        }

        hideTelNumberTimer = new Timer();
        hideTelNumberTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int textLen = hiddenTelNumber.length();
                final String newText = new String(new char[textLen]).replace("\0", "*");

                getActivity().runOnUiThread(() -> telephoneField.setText(newText));
            }
        }, 1000);
    }

    /**
     * Clears both the real digits and the masked field so the two stay the same length.
     */
    public void resetTelephoneInput() {
        hiddenTelNumber = "";
        telephoneField.setText("");
    }

    public void closeTelephoneInput() {
        telephonePad.setVisibility(View.GONE);
    }

    /**
     * Cancels any pending reopen and, after five seconds, applies the quota dialog state on the
     * main looper, as views may only be changed there.
     */
    public void scheduleReopenExceedQuotaDialog() {
        cancelExceedQuotaDialogReopenTimer();

        exceedQuotaDialogReopenTimer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                Handler mHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        super.handleMessage(inputMessage);

                        cancelExceedQuotaDialogReopenTimer();
                        toggleExceedQuotaDialog();
                    }
                };

                Message completeMessage = mHandler.obtainMessage();
                mHandler.sendMessage(completeMessage);
            }
        };

        exceedQuotaDialogReopenTimer.schedule(tt, 5000);
    }

    public void cancelExceedQuotaDialogReopenTimer() {
        if (exceedQuotaDialogReopenTimer != null) {
            exceedQuotaDialogReopenTimer.cancel();
            exceedQuotaDialogReopenTimer = null;
        }
    }

    /**
     * The overlay message follows a fixed priority: connection problem, then service disabled,
     * then break time, then sufficient-table mode. All four use the sufficient-mode sizes and
     * colors.
     */
    public void toggleOverlayDisplay() {
        if (getView() == null) return;

        boolean showNothing = serverConnectionSucceeded && !serviceDisabled && !breakTimeEnabled && !sufficientTableModeEnabled;

        if (!serverConnectionSucceeded) {
            updateOverheadLayout(
                    getString(R.string.message_connection_problem_zh),
                    getString(R.string.message_connection_problem_en),
                    QueueCustomization.getInstance().getSufficientModeSizeZh(),
                    QueueCustomization.getInstance().getSufficientModeSizeEn(),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeFont()),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeFont()),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeBG())
            );
        } else if (serviceDisabled) {
            updateOverheadLayout(
                    QueueCustomization.getInstance().getServiceDisabledTextZh(),
                    QueueCustomization.getInstance().getServiceDisabledTextEn(),
                    QueueCustomization.getInstance().getSufficientModeSizeZh(),
                    QueueCustomization.getInstance().getSufficientModeSizeEn(),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeFont()),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeFont()),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeBG())
            );
        } else if (breakTimeEnabled) {
            updateOverheadLayout(
                    QueueCustomization.getInstance().getBreakTimeTextZh(),
                    QueueCustomization.getInstance().getBreakTimeTextEn(),
                    QueueCustomization.getInstance().getSufficientModeSizeZh(),
                    QueueCustomization.getInstance().getSufficientModeSizeEn(),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeFont()),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeFont()),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeBG())
            );
        } else if (sufficientTableModeEnabled) {
            updateOverheadLayout(
                    QueueCustomization.getInstance().getSufficientModeTextZh(),
                    QueueCustomization.getInstance().getSufficientModeTextEn(),
                    QueueCustomization.getInstance().getSufficientModeSizeZh(),
                    QueueCustomization.getInstance().getSufficientModeSizeEn(),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeFont()),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeFont()),
                    Color.parseColor(QueueCustomization.getInstance().getSufficientModeBG())
            );
        }

        // With no mode active the overlay is hidden and enableScreen also clears any half-entered
        // input; otherwise the keypads are dimmed beneath the overlay.
        if (showNothing) {
            getView().findViewById(R.id.overheadMessageLayout).setVisibility(View.GONE);
            enableScreen();
        } else {
            disableScreen();
            getView().findViewById(R.id.overheadMessageLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns without change if the view or any of the three overlay widgets is missing.
     */
    private void updateOverheadLayout(String chi, String eng, float chiSize, float engSize, int chiColor, int engColor, int backgroundColor) {
        View rootView = getView();
        if (rootView == null) return;

        TextView chiView = (TextView) getView().findViewById(R.id.overheadMessageChi);
        TextView engView = (TextView) getView().findViewById(R.id.overheadMessageEng);
        View overheadMessageWrapper = getView().findViewById(R.id.overheadMessageWrapper);
        if (chiView == null || engView == null || overheadMessageWrapper == null) return;

        chiView.setText(chi);
        chiView.setTextSize(chiSize);
        chiView.setTextColor(chiColor);
        engView.setText(eng);
        engView.setTextSize(engSize);
        engView.setTextColor(engColor);
        overheadMessageWrapper.setBackgroundColor(backgroundColor);
    }

    /**
     * Visibility follows the queuingQuotaExceed flag alone, so this both shows and hides the
     * dialog.
     */
    public void toggleExceedQuotaDialog() {
        if (queuingQuotaExceed) {
            getView().findViewById(R.id.exceed_quota_confirm).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.exceed_quota_confirm).setVisibility(View.GONE);
        }
    }

    /**
     * Only one timeout runs at a time; a call while one is pending is ignored. After 20 seconds it
     * reports failure through stopPrintTimeoutTimer on the main looper.
     */
    public void startPrintTimeoutTimer() {
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    Handler mHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message inputMessage) {
                            stopPrintTimeoutTimer(false, null);
                            super.handleMessage(inputMessage);
                        }
                    };
                    Message completeMessage = mHandler.obtainMessage();
                    mHandler.sendMessage(completeMessage);
                }
            };

            timeoutTimer.schedule(tt, 20000);
        }
    }

    /**
     * A message appears only if a timeout was still pending, so a second call after expiry shows
     * nothing. Given messages replace the default success or error text. With no activity it
     * returns before re-enabling the screen.
     */
    public void stopPrintTimeoutTimer(boolean success, ArrayList<String> errorMsgs) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;

            if (getActivity() == null) return;

            if (success) {
                String txt = getString(R.string.queue_print_success);
                if (errorMsgs != null) {
                    txt = TextUtils.join("\n", errorMsgs);
                }
                CommonUtils.printToast(getActivity(), txt);
            } else {
                String txt = getString(R.string.queue_response_error);
                if (errorMsgs != null) {
                    txt = TextUtils.join("\n", errorMsgs);
                }
                CommonUtils.printToast(getActivity(), txt);
            }
        }

        enableScreen();
        toggleExceedQuotaDialog();
    }

    /**
     * Dims to half opacity and disables the digit pad and category grid, and the phone pad only
     * while it is visible.
     */
    public void disableScreen() {
        if (categoryAdapter != null) categoryAdapter.setEnabled(false);

        for (Button button : buttonList) {
            button.setAlpha(.5f);
            button.setEnabled(false);
        }

        if (telephonePad.getVisibility() == View.VISIBLE) {
            for (Button button : telButtonList) {
                button.setAlpha(.5f);
                button.setEnabled(false);
            }
        }
    }

    /**
     * Clears all inputs before re-enabling. On the error screens the fields were never bound, and
     * the resulting exception is only logged.
     */
    public void enableScreen() {
        try {
            resetTelephoneInput();
            numOfPeople.setText("");
            waitingNumberField.setText("");
            enableButtons();
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * Enables both pads whatever their visibility, undoing either form of disableScreen.
     */
    public void enableButtons() {
        for (Button button : buttonList) {
            button.setEnabled(true);
            button.setAlpha(1.0f);
        }

        for (Button button : telButtonList) {
            button.setEnabled(true);
            button.setAlpha(1.0f);
        }

        if (categoryAdapter != null) {
            categoryAdapter.setEnabled(true);
        }
    }

    /**
     * Matching the empty regex is true only for empty text, so this reports whether either field
     * holds anything.
     */
    public boolean inUse() {
        return !numOfPeople.getText().toString().matches("") || !waitingNumberField.getText().toString().matches("");
    }

    /**
     * Looks the ids up in the whole activity and adds every current child of the category grid,
     * cast to Button.
     */
    public List<Button> getSubmitButtons() {
        List<Button> buttons = new ArrayList<Button>();

        for (int id : submitButtonResList) {
            buttons.add((Button) getActivity().findViewById(id));
        }

        if (categoryGridView != null) {
            for (int i = 0; i < categoryGridView.getChildCount(); i++) {
                buttons.add((Button) categoryGridView.getChildAt(i));
            }
        }

        return buttons;
    }

    /**
     * Pressed or focused buttons take the selected text color, pressed or selected ones a flat
     * selected background, and others the gradient. The language button matching ivrsCode keeps
     * the flat selected look in every state.
     */
    public void setButtonColor(Button button) {
        int[] colors = {
                Color.parseColor(QueueCustomization.getInstance().getButtonSelectedFont()),
                Color.parseColor(QueueCustomization.getInstance().getButtonSelectedFont()),
                Color.parseColor(QueueCustomization.getInstance().getNumberButtonFont())
        };
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{}
        };
        ColorStateList colorList = new ColorStateList(states, colors);

        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable numberButtonBGColorList = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor(QueueCustomization.getInstance().getNumberButtonTop()),
                Color.parseColor(QueueCustomization.getInstance().getNumberButtonBottom())
        });
        ShapeDrawable buttonBGColorList = new ShapeDrawable(new RectShape());
        buttonBGColorList.getPaint().setColor(Color.parseColor(QueueCustomization.getInstance().getButtonSelectedBG()));
        drawable.addState(new int[]{android.R.attr.state_pressed}, buttonBGColorList);
        drawable.addState(new int[]{android.R.attr.state_selected}, buttonBGColorList);
        drawable.addState(StateSet.WILD_CARD, numberButtonBGColorList);


        if ((button.getId() == R.id.ivrsLangYue && ivrsCode.matches(IVRS_YUE)) ||
                button.getId() == R.id.ivrsLangEng && ivrsCode.matches(IVRS_ENG)) {
            button.setBackground(buttonBGColorList);
            button.setTextColor(Color.parseColor(QueueCustomization.getInstance().getButtonSelectedFont()));
        } else {
            button.setBackground(drawable);
            button.setTextColor(colorList);
        }
    }

    /**
     * Alternates on each call between black-on-yellow and the normal styling, so two calls restore
     * the original look.
     */
    public void flashSubmitButton() {
        for (Button button : getSubmitButtons()) {
            if (flash) {
                button.setTextColor(Color.BLACK);
                button.setBackgroundColor(Color.YELLOW);
            } else {
                setButtonColor(button);
            }
        }
        flash = !flash;
    }

    /**
     * The blinking flag keeps repeated digit presses from starting parallel loops; the first step
     * runs at once.
     */
    public void startFlashingSubmitButton() {
        if (!blinking) {
            blinkRunnable.run();//begin the runnable
            blinking = true;
        }
    }

    /**
     * Removing the pending step ends the loop, and restyling undoes a yellow state left by the
     * last step.
     */
    public void stopFlashingSubmitButton() {
        blinkHandler.removeCallbacks(blinkRunnable);//to kill runnable
        blinking = false;//reset blinking

        for (Button button : getSubmitButtons()) {
            setButtonColor(button);
        }
    }

    /**
     * Detaching and re-attaching the fragment tagged "queue" rebuilds its view, which runs
     * onCreateView and therefore initPeriod again for the next boundary.
     */
    public void reload() {
        Log.i(TAG, "reload: ");
        Fragment currentFragment = getFragmentManager().findFragmentByTag("queue");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(currentFragment);
        ft.attach(currentFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * An empty number is accepted because the phone is optional; a non-empty one needs at least
     * eight digits and a full match of the configured pattern.
     */
    private boolean validateTel() {
        if (hiddenTelNumber.length() == 0) return true;
        if (hiddenTelNumber.length() < 8) return false;

        Pattern pattern = Pattern.compile(QueueConfig.getInstance().getInputTelPattern());
        Matcher matcher = pattern.matcher(hiddenTelNumber);

        return matcher.matches();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The blinking, the period reload and the pending keypad, dialog and print timers are
        // stopped here. The period timer would otherwise call reload on a detached fragment.
        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(blinkRunnable);
            blinking = false;
        }

        if (hideTelNumberTimer != null) {
            hideTelNumberTimer.cancel();
            hideTelNumberTimer = null;
        }

        cancelExceedQuotaDialogReopenTimer();

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (periodTimer != null) {
            periodTimer.cancel();
            periodTimer = null;
        }
    }

    /**
     * Flips the flag rather than setting it; like the other setters, it changes nothing on screen
     * until toggleOverlayDisplay runs.
     */
    public QueueFragment setSufficientTableMode() {
        sufficientTableModeEnabled = !sufficientTableModeEnabled;
        return this;
    }

    public QueueFragment setSufficientTableModeEnabled(boolean enabled) {
        sufficientTableModeEnabled = enabled;
        return this;
    }

    public QueueFragment setServiceDisabled(boolean enabled) {
        serviceDisabled = enabled;
        return this;
    }

    public QueueFragment setBreakTimeEnabled(boolean enabled) {
        breakTimeEnabled = enabled;
        return this;
    }

    /**
     * Read by toggleExceedQuotaDialog whenever the dialog state is next applied.
     */
    public QueueFragment setQueuingQuotaExceed(boolean queuingQuotaExceed) {
        this.queuingQuotaExceed = queuingQuotaExceed;
        return this;
    }

    public QueueFragment setServerConnectionSucceeded(boolean serverConnectionSucceeded) {
        this.serverConnectionSucceeded = serverConnectionSucceeded;
        return this;
    }
}
