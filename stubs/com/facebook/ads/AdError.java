// Stand-in for Facebook Audience Network (not served here): the error an ad load reports.
package com.facebook.ads;

public class AdError {
    // The only answer here: no ad to fill the request.
    public static final AdError NO_FILL = new AdError();
}
