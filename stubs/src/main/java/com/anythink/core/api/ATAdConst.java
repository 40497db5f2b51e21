// Stand-in for TopOn's ATAdConst (com.anythink SDK), which no registry serves: the constants this
// plug-in uses, nothing more. Plain stand-in, not the real library.
package com.anythink.core.api;

public class ATAdConst {

    /**
     * Currency a bid price is given in.
     */
    public enum CURRENCY {
        USD
    }
}
