// Stand-in for the InMobi SDK's error codes; the stand-in ads never fail.
package com.inmobi.monetization;

public enum IMErrorCode {
}
