// Stand-in for InMobi's IMErrorCode: the reason a stand-in request gives for not delivering an ad.
package com.inmobi.monetization;

public enum IMErrorCode {
	NO_FILL
}
