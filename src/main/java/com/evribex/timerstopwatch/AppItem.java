/*
 * Plain holder pairing a display label with a package name; AppListAdapter shows the label and
 * looks up the row's icon by the package name.
 */
package com.evribex.timerstopwatch;

class AppItem {

    private String label;
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
