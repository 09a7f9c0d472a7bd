/* Stand-in for the game SDK's payment order; the plug-ins here take no part in payment. */
package com.netease.ntunisdk.base;

public class OrderInfo {
}
