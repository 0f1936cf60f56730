package com.linkedin.audiencenetwork.core.auth

/** Authenticates the SDK's requests. */
interface AuthenticationService
