// Stand-in for React Native's core package, whose modules are native code: no modules here.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
