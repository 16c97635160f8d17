package com.garnovo.ht6000api.ht6000;

/**
 * Operator the math channel applies to source A and source B.
 */
public enum MathOperator {
    Add, Subtract, Multiply, Divide
}
