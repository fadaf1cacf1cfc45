/*
 * Reversible string cipher; MedicalFiles writes encrypt output and reads it back with decrypt.
 */
package ru.welvalor.lifetime

interface PayloadCipher {
    fun encrypt(value: String): String
    fun decrypt(value: String): String
}
