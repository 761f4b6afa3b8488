// Stand-in for Millennial Media's MMAd: what a RequestListener callback gets.
package com.millennialmedia.android;

public interface MMAd {
	String getApid();
}
