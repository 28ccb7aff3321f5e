// Stands in for the Talsano surveys SDK's answer (com.talsano.surveys), which no registry serves
// here: the kind of answer given, e.g. "button_close".
package com.talsano.surveys

class TalsanoAnswer(val type: String?)
