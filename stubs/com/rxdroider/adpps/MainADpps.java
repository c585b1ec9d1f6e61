// Stand-in for the ads library's base of the launcher Activity, which is not served: it shows no ad.
package com.rxdroider.adpps;

public class MainADpps extends ActivityADpps {
}
