package com.talrifen.permission;

public class TalrifenPermissionException extends Exception {
}
