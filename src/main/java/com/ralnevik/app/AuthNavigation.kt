/*
 * Hosts the sign-in flow as a navigation stack that starts on the login screen and can push a
 * registration screen. One AuthViewModel, built from the application container's auth repository,
 * serves both screens: its collected state feeds whichever screen is shown, and its handlers take
 * their input. Every back step and the switch to registration reset the view model first, so field
 * values don't carry over between screens.
 */
package com.ralnevik.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.ralnevik.app.ui.auth.AuthViewModel
import com.ralnevik.app.ui.auth.LoginScreen
import com.ralnevik.app.ui.auth.RegisterScreen

@Composable
fun AuthNavigation() {
    // The cast throws if the application object is not a MojitoApplication.
    val container = (LocalContext.current.applicationContext as MojitoApplication).container
    // The stack starts with only LoginKey, so a back step from login leaves it empty.
    val backStack = rememberNavBackStack(LoginKey)
    // Created outside the entries, so both screens share one instance scoped to the surrounding
    // owner.
    val authViewModel: AuthViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AuthViewModel(container.authRepository) }
        },
    )
    val state by authViewModel.state.collectAsStateWithLifecycle()
    NavDisplay(
        backStack = backStack,
        onBack = {
            authViewModel.reset()
            backStack.removeLastOrNull()
        },
        entryProvider = entryProvider {
            entry<LoginKey> {
                LoginScreen(
                    state = state,
                    onEmailChange = authViewModel::onEmailChange,
                    onPasswordChange = authViewModel::onPasswordChange,
                    onSubmit = { authViewModel.login { } },
                    onGoRegister = {
                        authViewModel.reset()
                        backStack.add(RegisterKey)
                    },
                )
            }
            entry<RegisterKey> {
                RegisterScreen(
                    state = state,
                    onEmailChange = authViewModel::onEmailChange,
                    onPasswordChange = authViewModel::onPasswordChange,
                    onNicknameChange = authViewModel::onNicknameChange,
                    onCodeChange = authViewModel::onCodeChange,
                    onSendCode = authViewModel::sendCode,
                    onSubmit = { authViewModel.register { } },
                    onGoLogin = {
                        authViewModel.reset()
                        backStack.removeLastOrNull()
                    },
                )
            }
        },
    )
}
