package com.linkedin.audiencenetwork.core

/**
 * The token that [CoreService.fetchBidderToken] returns.
 *
 * @property token The token text.
 */
data class BidderToken(val token: String)
