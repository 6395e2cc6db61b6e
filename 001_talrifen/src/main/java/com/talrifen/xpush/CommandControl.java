package com.talrifen.xpush;

/** Control of one topic command; the Xpush plugin declares fields of it and uses none yet. */
public class CommandControl {
}
