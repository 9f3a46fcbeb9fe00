/*
 * Suspend wrapper around TAppRegmode.sendRegData, so it can only be called from a coroutine or
 * another suspend function.
 */
package ru.brivatec.ui.modes

suspend fun sendRegDataFromOnCreate(){
    TAppRegmode.sendRegData()
}
