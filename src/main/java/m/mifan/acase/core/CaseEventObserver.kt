/*
 * Receives each CaseEvent from Case.dispatchEvent, called while that Case's lock is held.
 */
package m.mifan.acase.core

interface CaseEventObserver {

    fun onCaseEventChange(event: CaseEvent)
}
