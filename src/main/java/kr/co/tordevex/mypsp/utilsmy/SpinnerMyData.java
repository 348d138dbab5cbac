/*
 * Holds a display name and a data value for one spinner entry; toString returns the name so
 * adapters display it, and getData returns the stored value.
 */
package kr.co.tordevex.mypsp.utilsmy;

import androidx.annotation.NonNull;

public class SpinnerMyData {

    private String szName;
    private String szData;

    public SpinnerMyData() {
        this.szName = "";
        this.szData = "";
    }

    public SpinnerMyData(String name, String encoding) {
        this.szName = name;
        this.szData = encoding;
    }

    public String getData() {
        return this.szData;
    }

    @NonNull
    @Override
    public String toString() {
        return this.szName;
    }
}
