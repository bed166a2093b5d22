/*
 * After the 500 ms delay, enables the user list button again and pushes an AuthUserListFragment
 * bound to the presenter's data source.
 */
package com.pelrario.android.ninjalock.presenters.direct;

final class UserListDelayedAction implements Runnable {
    final UserListClickListener owner;

    UserListDelayedAction(UserListClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.presenter.userListButton.setEnabled(true);
        AuthUserListFragment authUserListFragment = new AuthUserListFragment();
        authUserListFragment.dataSource = owner.presenter.dataSource;
        owner.presenter.activity.pushFragmentTitled(authUserListFragment);
    }
}
