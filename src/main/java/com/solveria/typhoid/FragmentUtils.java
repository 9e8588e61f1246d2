package com.solveria.typhoid;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {
  private static final String TAG = Util.getLogTag(FragmentUtils.class);

  // Attempts to find a parent which implements the given interface.  Will first look if a direct
  // parent frag exists and use it if so, then it will reach up to the parent activity and see
  // if that works.  If neither works, returns null.  Callers can safely cast the result.
  public static <T> T getParent(Fragment frag, Class<T> callbackInterface) {
    Fragment parentFrag = frag.getParentFragment();
    Object callback = null;
    if (parentFrag != null && callbackInterface.isInstance(parentFrag)) {
      callback = parentFrag;
    } else {
      FragmentActivity act = frag.getActivity();
      if (act != null && callbackInterface.isInstance(act)) {
        callback = act;
      }
    }
    // The cast is unchecked, but the isInstance checks above guarantee the type.
    return (T)callback;
  }

  /**
   * Displays the {@code Fragment} given in the main frame view with
   * {@code R.id.main_root}. The {@code tag} specified is used both as
   * the fragments tag, in case we need it, and in the
   * back stack.
   */
  public static void displayFragment(Fragment activeFragment, Fragment frag, String tag, int enterAnim, int exitAnim) {
    // Both guards log and return without changing the fragment stack.
    if (activeFragment == null) {
      Util.logException(new Throwable("Calling fragment is null"));
      return;
    }

    FragmentActivity fragAct = activeFragment.getActivity();

    if (fragAct == null) {
      Util.logException(new Throwable("Fragment activity is null"));
      return;
    }

    FragmentManager fm = fragAct.getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // The order is enter, exit, pop enter, pop exit. The hidden fragment fades out and fades back
    // in on pop. When both are 0, the default transitions are used.
    if (enterAnim != 0 || exitAnim != 0) {
      ft.setCustomAnimations(enterAnim, android.R.anim.fade_out, android.R.anim.fade_in, exitAnim);
    }
    // Hiding rather than replacing keeps the caller's view and state, so Back shows it again.
    ft.hide(activeFragment);
    ft.add(R.id.main_root, frag, tag).addToBackStack(tag).commit();
  }

  public static void displayFragment(FragmentManager fm, Fragment frag) {
    FragmentTransaction ft = fm.beginTransaction();
    ft.setCustomAnimations(R.anim.slide_left, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_right_out);
    // Hides whichever fragment is on top in main_root, if any.
    Fragment activeFragment = fm.findFragmentById(R.id.main_root);
    if (activeFragment != null) {
      ft.hide(activeFragment);
    }
    ft.add(R.id.main_root, frag).addToBackStack(null).commit();
  }

  public static void showDialogFragment(FragmentManager fm, DialogFragment dialogFragment, String tag) {
    // Reuses a fragment already added under this tag instead of adding a second copy.
    Fragment f = fm.findFragmentByTag(tag);
    if (f != null) {
      fm.beginTransaction().show(f).commit();
    } else {
      dialogFragment.show(fm, tag);
    }
  }

  public static void replaceFragment(FragmentManager fm, Fragment fragment, int id, String tag) {
    // Clears the whole back stack at once, so the new fragment becomes the root and Back cannot
    // return to earlier screens.
    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    fm.beginTransaction().replace(id, fragment, tag).commit();
  }
}
