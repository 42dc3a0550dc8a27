// Stand-in for the Tapjoy SDK's error value; the stand-in placement always fills, so none is made.
package com.tapjoy;

public class TJError {
}
