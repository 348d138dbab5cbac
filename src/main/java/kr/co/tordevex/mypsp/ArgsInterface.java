/*
 * Execute overloads for strings, doubles or nothing, plus a result callback.
 */
package kr.co.tordevex.mypsp;

interface ArgsInterface
{
	void execute(String... parameter);
	void execute(Double... parameter);
	void execute();
	
	void onResult(boolean result, Object object);
}
