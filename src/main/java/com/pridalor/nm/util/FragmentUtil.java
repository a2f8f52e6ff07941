/*
 * Manages fragments in the activity's single fragment_container: replacing with a cleared back
 * stack, adding on top, popping, and finding the top fragment. Each fragment is tagged with its
 * simple class name, optionally with a suffix, and its back-stack entry gets the same name; getTop
 * relies on this to map the last entry back to a fragment. When the activity is StartupActivity,
 * replace and remove pass the new top fragment to its onShowBottomMenu. Errors are logged rather
 * than thrown.
 */
package com.pridalor.nm.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridalor.nm.R;
import com.pridalor.nm.view.StartupActivity;

import java.util.List;

public class FragmentUtil {

    /**
     * REPLACE a fragment in the stack
     */
    public static void replace(FragmentActivity activity, Fragment fragment, Boolean addToStack) {
        try {
            // Pops every entry; the pop is queued, so it runs before the replace transaction
            // committed below.
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // when replacing a fragment we clear the back stack, replace the container with ours and add that to the 'stack'.
            String tag = fragment.getClass().getSimpleName();
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Without addToStack the fragment gets no back-stack entry, so getTop will not find
            // it.
            if(addToStack)
                ft.addToBackStack(tag);
            ft.commit();

            if (activity instanceof StartupActivity) {
                StartupActivity base = (StartupActivity) activity;
                // Called right after commit, before the queued transaction runs, with the new
                // fragment itself.
                base.onShowBottomMenu(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ADD a fragment to the stack
     */
    public static void add(FragmentActivity activity, Fragment fragment, Boolean addToStack) {
        try {
            String tag = fragment.getClass().getSimpleName();
            // if top stack already has this class, just return
            try {
                // Only the top entry is checked, so an instance with the same tag further down the
                // stack does not prevent the add.
                Fragment topFragment = getTop(activity);
                if (topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals(tag))
                    return;
            } catch (Exception e) {
                e.printStackTrace();
            }

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if(addToStack)
                ft.addToBackStack(tag);

            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ADD a fragment to the stack
     */
    public static void add(FragmentActivity activity, Fragment fragment, String name, Boolean addToStack) {
        try {
            String tag = fragment.getClass().getSimpleName();
            // The suffix lets several instances of one class be stacked and told apart, e.g.
            // ListFragment with name 2 is tagged ListFragment_2.
            if (name != null && !name.isEmpty()){
                tag = tag + "_" + name;
            }
            // if top stack already has this class, just return
            try {
                Fragment topFragment = getTop(activity);
                if (topFragment != null && topFragment.getTag() != null && topFragment.getTag().equals(tag))
                    return;
            } catch (Exception e) {
                e.printStackTrace();
            }

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if(addToStack)
                ft.addToBackStack(tag);

            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * REMOVE top fragment of the stack
     */
    public static void remove(FragmentActivity activity) {
        try {
            // popBackStackImmediate runs synchronously, so getTop below already sees the new top;
            // on an empty stack it pops nothing.
            activity.getSupportFragmentManager().popBackStackImmediate();

            if (activity instanceof StartupActivity) {
                StartupActivity base = (StartupActivity) activity;
                // getTop returns null once the stack is empty, and that null is passed to
                // onShowBottomMenu.
                Fragment fragment = getTop(activity);
                base.onShowBottomMenu(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeAll(FragmentActivity activity) {
        try {
            Fragment top;
            // Pops until getTop finds no fragment, which happens when the stack is empty or the
            // top entry's tag matches no fragment.
            while ((top = getTop(activity)) != null) {
                remove(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeUntilClassName(FragmentActivity activity, String className) {
        try {
            Fragment top;
            // Pops while the top entry's fragment is not of the named class. The loop stops when
            // it is, when the entry's fragment is missing, or when an empty stack makes
            // getBackStackEntryAt throw into the catch.
            do {
                FragmentManager fm = activity.getSupportFragmentManager();
                int stack = fm.getBackStackEntryCount();
                String fname = fm.getBackStackEntryAt(stack-1).getName();
                top = fm.findFragmentByTag(fname);
                if (top != null && !top.getClass().getSimpleName().equals(className))
                    remove(activity);
            } while (top != null && !top.getClass().getSimpleName().equals(className));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET top fragment
     */
    public static Fragment getTop(FragmentActivity activity) {
        // On an empty stack getBackStackEntryAt(-1) throws; the exception is logged and null is
        // returned.
        Fragment fragment = null;
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            int stack = fm.getBackStackEntryCount();
            String fname = fm.getBackStackEntryAt(stack-1).getName();
            fragment = fm.findFragmentByTag(fname);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Check if current fragment is the one on top of the stack
     */
    public static Boolean amITop(FragmentActivity activity, Fragment fragment) {
        // Compares identity, so a different instance of the same class is not treated as top.
        return getTop(activity) == fragment;
    }

    /**
     * Check if any fragment in the manager has the given class name
     */
    public static Boolean stackContainsClassName(FragmentActivity activity, String className) {
        boolean found = false;
        try {
            // Checks every fragment the manager currently holds, not only back-stack entries, so
            // fragments added without addToStack also count.
            List<Fragment> list = activity.getSupportFragmentManager().getFragments();
            for (Fragment frag : list) {
                if (frag.getClass().getSimpleName().equals(className)) {
                    found = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

}
