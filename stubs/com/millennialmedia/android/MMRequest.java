// Stand-in for Millennial Media's MMRequest (Ads.java only creates one and passes it on).
package com.millennialmedia.android;

public class MMRequest {
}
