/*
 * Shows, hides, adds, replaces and removes fragments by tag on one FragmentManager, and remembers
 * the fragment that was last visible. Calls that attach a BaseFragment also register the given
 * activity on that fragment's EventBus, and removeFragment unregisters it. Every commit goes
 * through commit(), which catches and prints any exception the transaction throws. Calling
 * showFragmentByTag and then showLastFragment switches to a fragment and back again.
 */
package com.dallavan.app.mail.mailclient.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BaseFragmentManager {
    /**
     * Set only in hideAllFragment, to the last fragment in getFragments order that was not hidden.
     * Example: A is visible and showFragmentByTag("B") runs, so this becomes A, and a later
     * showLastFragment shows A again.
     */
    private Fragment lastFragment = null;
    private FragmentManager manager;

    public BaseFragmentManager(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentManager getManager() {
        return manager;
    }

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Everything is hidden first, so at most the tagged fragment is visible afterwards. If the tag
     * is not found, every fragment stays hidden.
     */
    public void showFragmentByTag(String tag) {
        hideAllFragment();
        Fragment fragment = getManager().findFragmentByTag(tag);
        if(fragment == null) {
            return;
        }
        FragmentTransaction transaction = getManager().beginTransaction();
        if(transaction != null){
            commit(transaction.show(fragment));
        }
    }

    private void commit(FragmentTransaction transaction){
            try{
                transaction.commit();
            }catch (Exception e){
                e.printStackTrace();
            }
    }

    /**
     * Each hide is committed in its own transaction. Visibility is recorded before the hide, so it
     * reflects the state from before this call.
     */
    public void hideAllFragment() {
        for (Fragment fragment : this.getManager().getFragments()) {
            if (fragment == null)
                continue;
            if(!fragment.isHidden()){
                lastFragment = fragment;
            }
            FragmentTransaction transaction = getManager().beginTransaction();
            if(transaction != null){
                commit(transaction.hide(fragment));
            }
        }
    }

    public void addFragmentByTag(String tag, int frameLayoutId, BaseFragment fragment, BaseActivity activity) {
        FragmentTransaction transaction = getManager().beginTransaction();
        if(transaction != null){
            commit(transaction.add(frameLayoutId, fragment, tag));
            // Registering the activity lets events posted on the fragment's bus reach the
            // activity's @Subscribe methods.
            fragment.getEventBus().register(activity);
        }
    }
    public void replaceFragmentByTag(String tag, int frameLayoutId, BaseFragment fragment, BaseActivity activity) {
        FragmentTransaction transaction = getManager().beginTransaction();
        if(transaction != null){
            commit(transaction.replace(frameLayoutId, fragment, tag));
            fragment.getEventBus().register(activity);
        }
    }

    public void addFragmentByTag(String tag, BaseFragment fragment, BaseActivity activity) {
        FragmentTransaction transaction = getManager().beginTransaction();
        if(transaction != null){
            commit(transaction.add(fragment, tag));
            fragment.getEventBus().register(activity);
        }
    }

    public void removeFragment(BaseFragment fragment, BaseActivity activity){
        FragmentTransaction transaction = getManager().beginTransaction();
        if(transaction != null){
            commit(transaction.remove(fragment));
            fragment.getEventBus().unregister(activity);
        }
    }

    /**
     * The tag must belong to a BaseFragment or to no fragment, because any other Fragment type
     * fails the cast.
     */
    public BaseFragment findFragmentByTag(String tag) {
        return (BaseFragment) getManager().findFragmentByTag(tag);
    }

    /**
     * Hides every fragment and shows lastFragment in one transaction. If hideAllFragment has never
     * recorded a fragment, this just hides them all.
     */
    public void showLastFragment(){
        FragmentTransaction transaction = getManager().beginTransaction();
        if(transaction != null){
            for (Fragment fragment : getManager().getFragments() ){
                transaction.hide(fragment);
            }
            if(lastFragment != null){
                transaction.show(lastFragment);
            }
            // a transaction can only be committed once
            commit(transaction);
        }
    }
}
