/*
 * Wraps a ProfileViewModel as a Boolean callback; invoking it passes the value to setShareRecords.
 */
package com.ralnevik.app.ui.profile

private class ShareRecordsCallback(
    viewModel: ProfileViewModel,
) : Function1<Boolean, Unit> by viewModel::setShareRecords
