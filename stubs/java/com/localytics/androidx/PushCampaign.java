/*
 * Stand-in for the Localytics SDK (com.localytics.androidx), which no registry serves.
 * Only the members the app calls. No Localytics service is reached: nothing is tagged, sent or shown.
 */
package com.localytics.androidx;

/**
 * Has no members, unlike the SDK class, which carries the campaign's data.
 */
public class PushCampaign {
}
