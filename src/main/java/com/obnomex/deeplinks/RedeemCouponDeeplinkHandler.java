/*
 * Turns URLs under the redeem prefix into coupon redemptions: the rest of the URL goes to the
 * access policy as the code. The handler then listens for coupon status updates and shows a
 * success popup once its own request reaches the access-updated state.
 */
package com.obnomex.deeplinks;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.p4plib.R;

public class RedeemCouponDeeplinkHandler extends P4PDeeplinkHandler implements EvReceiver{

    private AccessPolicy.CouponRequest mRequest;


    public RedeemCouponDeeplinkHandler(){
        super("obnomex://engine/redeem/");

        // Registration happens in the constructor, so each instance listens from the moment it is
        // created.
        EV.register("evCouponRequestStatusUpdate", this);
    }


    @Override
    public boolean handleUrl(String url) {
        try {
            String code = url.substring(mDeeplinkPreffix.length());
            // Each call overwrites the stored request, so only the latest redemption is tracked;
            // any exception makes the method return false.
            mRequest = App.get().getAccessPolicy().redeemCoupon(code);
            if (mRequest != null){
                return true;
            }
        }catch (Throwable t){
            t.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean uiEvent(String evName, Object evData) {
        if (evName != null && evName.equals("evCouponRequestStatusUpdate")){
            if (evData != null && evData instanceof AccessPolicy.CouponRequest){
                AccessPolicy.CouponRequest request = mRequest;
                // Identity comparison, so updates for requests this handler did not start are
                // ignored.
                if (evData == request){
                    if (request.getState() == AccessPolicy.CouponRequest.STATE.SUCCESS_ACCESS_UPDATED){
                        //Coupon redeemed, show the success message
                        App.get().popups().newMsg(R.string.couponDeeplinkRedeemSuccessMsgText)
                                .setTitle(R.string.couponDeeplinkRedeemSuccessMsgTitle)
                                .show();
                    }
                }
            }
        }

        // Always true, so the event queue keeps this receiver registered.
        return true;
    }
}
