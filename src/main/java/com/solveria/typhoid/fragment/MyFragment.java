/*
 * Hooks through which a fragment handles up and back presses.
 */
package com.solveria.typhoid.fragment;

public interface MyFragment {
    public boolean fragOnUpPressed();
    public boolean fragOnBackPressed();
}
