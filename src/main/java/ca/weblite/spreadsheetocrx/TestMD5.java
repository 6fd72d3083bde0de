/*
 * Parses two hex strings that differ only by a leading zero and prints both as decimal numbers.
 */
package ca.weblite.spreadsheetocrx;

import java.math.BigInteger;

public class TestMD5 {

    public TestMD5() {
	
	
    }


    public static void main(String[] args){

	String s1 = "f353d80f448f7cf7e7e2dd83793f34a";
	String s2 = "0f353d80f448f7cf7e7e2dd83793f34a";

	// The leading zero does not change the parsed value, so both lines print the same number.
	BigInteger b1 = new BigInteger(s1, 16);
	BigInteger b2 = new BigInteger(s2, 16);

	System.out.println(b1);
	System.out.println(b2);

    }



}
