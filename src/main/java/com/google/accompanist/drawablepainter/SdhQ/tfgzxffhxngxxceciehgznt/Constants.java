/*
 * Holds eight public int constants with fixed values. The class has no behaviour and declares no
 * methods, and nothing in it reads or combines these values.
 */
package com.google.accompanist.drawablepainter.SdhQ.tfgzxffhxngxxceciehgznt;

public final class Constants {
    public static final int KJWJLHBIYG = -972608176;
    public static final int VMNSHVNBEV = -634297245;
    public static final int TFWDMHKFHS = 1652445605;
    public static final int KMNBIYCXLF = 1410147279;
    public static final int BSWEQWEOCW = -1058141567;
    public static final int FMZZDWPPCP = -996617248;
    public static final int FDHGIUPHMT = 961148787;
    public static final int YLBVXWWCXW = 1644117526;
}
