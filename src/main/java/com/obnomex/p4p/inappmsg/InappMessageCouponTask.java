/*
 * Builds the HTML body of a coupon in-app message in the background. It downloads a template from
 * the URL held in the message text and fills its placeholder tags with details of the user's
 * coupon-granted subscriptions and single issues, taken from the access model. The result is
 * written to index.html in the message's download directory, and then the message is marked as
 * HTML, confirmed and announced with a content-updated event. Any failure yields false and still
 * confirms the message, as long as the message itself could be read.
 */
package com.obnomex.p4p.inappmsg;

import android.annotation.SuppressLint;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PAsyncTask;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4plib.R;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class InappMessageCouponTask extends P4PAsyncTask<InappMessage, Void, Boolean> {

    /**
     * Placeholders are replaced literally with String.replace, not as regular expressions, and
     * every occurrence in the template is replaced.
     */
    public static final String TAG_COUPON_DAYS = "{{COUPON_DAYS}}";
    public static final String TAG_COUPON_ABO_START_DATE = "{{COUPON_ABO_START_DATE}}";
    public static final String TAG_COUPON_ABO_END_DATE = "{{COUPON_ABO_END_DATE}}";
    public static final String TAG_COUPON_PDF_PLACE = "{{COUPON_PDF_PLACE}}";
    /**
     * The plural tags receive the formatted entries of all matching items joined together, while
     * the singular tags receive only the first match.
     */
    public static final String TAG_COUPON_PDF_PLACES = "{{COUPON_PDF_PLACES}}";
    public static final String TAG_COUPON_SINGLE_ISSUE = "{{COUPON_SINGLE_ISSUE}}";
    public static final String TAG_COUPON_SINGLE_ISSUES = "{{COUPON_SINGLE_ISSUES}}";


    @SuppressLint("StringFormatMatches")
    @Override
    protected Boolean doInBackground(InappMessage... params) {

        InappMessage msg = null;

        FileOutputStream fos = null;

        try {
            msg = params[0];

            // The coupon code only has to be present; its value is not used further.
            String couponCode = msg.getStrParam("couponCode", null);

            if (couponCode == null) {
                return error(msg, true);
            }


            //Coupon info fetching
            SimpleGMTDateFormat dateFormat = new SimpleGMTDateFormat(App.get().getString(R.string.couponInappMsgDateFormat));

            String firstPdfPlaceFmt = App.get().getString(R.string.couponInappMsgFirstPdfPlaceFormat);
            String pdfPlaceFmt = App.get().getString(R.string.couponInappMsgPdfPlaceFormat);
            String firstSingleIssueFmt = App.get().getString(R.string.couponInappMsgFirstSingleIssueFormat);
            String singleIssueFmt = App.get().getString(R.string.couponInappMsgSingleIssueFormat);


            // For coupon messages the message text is the template URL, not text to display.
            HttpHelper.Response<String> getResult = HttpHelper.RequestGet(msg.getMessgeText());

            if (!getResult.commStatusOk()) {
                return error(msg, true);
            }


            PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();

            StringBuilder singleIssuesBuilder = new StringBuilder();
            StringBuilder pdfPlacesBuilder = new StringBuilder();

            String userDays = null;
            String userAboStartDate = null;
            String userAboEndDate = null;
            String pdfPlaceFirst = null;
            String singleIssueFirst = null;

            // Only access items whose product id is a coupon product are used. For example, coupon
            // ABO items for groups A then B give pdfPlaceFirst and the days and dates from A, and
            // a places list of fmt(A) followed by fmt(B).
            for (AccessItem ai : App.get().getAccessPolicy().getAccessModel().getItems()) {
                if (AboProduct.productIdIsCoupon(ai.getProductId())) {
                    if (ai.getType() == AccessItem.TYPE.ABO) {
                        Group pdfPlace = pdfPlaces.findGroupById(ai.getGroupId());

                        // pdfPlaceFirst doubles as the "first ABO item seen" marker, because
                        // String.format never returns null.
                        if (pdfPlaceFirst == null) {
                            userDays = Integer.toString(ai.getDays());

                            // Missing dates become empty strings so the format call and the tags
                            // still render.
                            userAboStartDate = (ai.getStartDate() == null)
                                    ? ""
                                    : dateFormat.format(ai.getStartDate());

                            userAboEndDate = (ai.getEndDate() == null)
                                    ? ""
                                    : dateFormat.format(ai.getEndDate());

                            pdfPlaceFirst = String.format(firstPdfPlaceFmt,
                                    pdfPlace.getName(),
                                    userDays,
                                    userAboStartDate,
                                    userAboEndDate
                            );
                        }

                        pdfPlacesBuilder.append(String.format(pdfPlaceFmt, pdfPlace.getName()));

                    } else if (ai.getType() == AccessItem.TYPE.SINGLE) {
                        Issue issue = pdfPlaces.findDocumentById(ai.getDocId());

                        // As with places, only the first SINGLE item fills the singular tag, but
                        // every one is appended to the list.
                        if (singleIssueFirst == null) {
                            singleIssueFirst = String.format(firstSingleIssueFmt, issue.getName(), dateFormat.format(issue.getReleaseDateFull()));
                        }

                        singleIssuesBuilder.append(String.format(singleIssueFmt, issue.getName(), dateFormat.format(issue.getReleaseDateFull())));
                    }
                }
            }

            String msgTxt = getResult.getContent();

            // A tag whose source item never appeared is replaced by an empty string, so no raw tag
            // is left in the page.
            msgTxt = msgTxt.replace(TAG_COUPON_DAYS, (userDays != null) ? userDays : "");
            msgTxt = msgTxt.replace(TAG_COUPON_ABO_START_DATE, (userAboStartDate == null) ? "" : userAboStartDate);
            msgTxt = msgTxt.replace(TAG_COUPON_ABO_END_DATE, (userAboEndDate == null) ? "" : userAboEndDate);
            msgTxt = msgTxt.replace(TAG_COUPON_PDF_PLACE, (pdfPlaceFirst == null) ? "" : pdfPlaceFirst);
            msgTxt = msgTxt.replace(TAG_COUPON_SINGLE_ISSUE, (singleIssueFirst == null) ? "" : singleIssueFirst);


            msgTxt = msgTxt.replace(TAG_COUPON_SINGLE_ISSUES, singleIssuesBuilder.toString());
            msgTxt = msgTxt.replace(TAG_COUPON_PDF_PLACES, pdfPlacesBuilder.toString());


            File htmlDir = msg.getDownloadedHtmlMsgDir();

            if (!htmlDir.isDirectory()) {
                htmlDir.mkdirs();
            }

            // This is the same file name the model downloads ordinary HTML message content into.
            File f = new File(htmlDir, "index.html");

            if (!f.exists()) {
                f.createNewFile();
            }

            // Opening without append truncates the file, so earlier content is fully replaced.
            fos = new FileOutputStream(f);

            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "utf-8"));

            pw.print(msgTxt);

            pw.flush();
            pw.close();


            // The type change makes the message count as HTML content from here on; the event lets
            // listeners reload it.
            msg.setType("HTML");
            App.get().getState().getP4PAppData().getInappMessage().confirmMessage(msg);
            EV.post("evInappMessageContentUpdated", msg);

            return true;
        } catch (Throwable t) {
            // This catches runtime errors too, such as a failed lookup or I/O, and reports false
            // after confirming.
            return error(msg, true);
        } finally {
            // fos is still null if the failure came before the file was opened, and the exception
            // this causes is swallowed; after a successful run the stream was already closed
            // through pw.
            try {
                fos.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Confirms the message only when it is known and updateReadStatus is set. It always returns
     * false so callers can return its result directly.
     */
    protected boolean error(InappMessage msg, boolean updateReadStatus) {
        if (msg != null && updateReadStatus) {
            App.get().getState().getP4PAppData().getInappMessage().confirmMessage(msg);
        }
        return false;
    }
}
