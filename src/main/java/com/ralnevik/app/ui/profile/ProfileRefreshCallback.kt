/*
 * Wraps a ProfileViewModel as a no-argument function; invoking it calls that view model's refresh.
 */
package com.ralnevik.app.ui.profile

private class ProfileRefreshCallback(
    viewModel: ProfileViewModel,
) : Function0<Unit> by viewModel::refresh
