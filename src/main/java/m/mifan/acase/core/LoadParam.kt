/*
 * Carries one flag that callers can pass as the optional param of Case.getPreferences.
 */
package m.mifan.acase.core

class LoadParam(val sdcardFetchRetry: Boolean) {
}
