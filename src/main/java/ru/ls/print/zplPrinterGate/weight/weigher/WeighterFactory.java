/*
 * Declares a public class with no fields or methods of its own.
 */
package ru.ls.print.zplPrinterGate.weight.weigher;

public class WeighterFactory {
}
