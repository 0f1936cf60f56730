/*
 * Supplies the graph with an AuthenticationService that has no members.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import javax.inject.Inject

internal class AuthenticationServiceImpl @Inject constructor() : AuthenticationService
