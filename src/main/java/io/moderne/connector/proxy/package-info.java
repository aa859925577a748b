@NullMarked
package io.moderne.connector.proxy;

import org.jspecify.annotations.NullMarked;
