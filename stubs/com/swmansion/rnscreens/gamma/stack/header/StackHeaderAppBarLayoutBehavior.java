// Stands in for react-native-screens' StackHeaderAppBarLayoutBehavior
// (com.swmansion.rnscreens.gamma.stack.header), the behaviour a stack header's app bar is laid out
// with. Callers only create it and hand it to the app bar's layout params.
package com.swmansion.rnscreens.gamma.stack.header;

public class StackHeaderAppBarLayoutBehavior {
}
