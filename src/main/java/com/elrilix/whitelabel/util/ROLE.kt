/*
 * Fixed set of four user role constants.
 */
package com.elrilix.whitelabel.util

enum class ROLE {
    CLIENT_ADMIN,
    CLIENT_USER,
    READ_ONLY,
    SUPERVISOR
}
