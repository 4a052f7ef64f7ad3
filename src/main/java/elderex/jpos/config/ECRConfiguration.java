package elderex.jpos.config;

import elderex.jpos.helper.ElderexEcrDefine;

/**
 * The ECR configuration element 
 */
public final class ECRConfiguration implements ElderexEcrDefine
{
    /**
     * The sizes are fixed at 76, 64 and 176. The setters copy into these arrays, so longer input
     * throws ArrayIndexOutOfBoundsException and shorter input leaves the tail unchanged.
     */
    private char [] strConf = new char[76];
    private char [] tabRam = new char[64];
    private char [] tabRamEx = new char[176];

    /**
     * @return the strConf
     */
    public char[] getStrConf()
    {
        // Returns the internal array itself, so a caller's writes change this configuration
        // without the 8-bit masking.
        return strConf;
    }

    /**
     * @param strConf the strConf to set
     */
    public void setStrConf(char[] strConf)
    {
        // Each char keeps only its low 8 bits, e.g. 0x141 is stored as 0x41.
        for(int i=0;i<strConf.length;i++)
            this.strConf[i] = (char)(0x0ff & strConf[i]);
    }

    /**
     * @return the tabRam
     */
    public char[] getTabRam()
    {
        return tabRam;
    }

    /**
     * @param tabRam the tabRam to set
     */
    public void setTabRam(char[] tabRam)
    {
        for(int i=0;i<tabRam.length;i++)
            this.tabRam[i] = (char)(0x0ff & tabRam[i]);
    }

    /**
     * @return the tabRamEx
     */
    public char[] getTabRamEx()
    {
        return tabRamEx;
    }

    /**
     * @param tabRamEx the tabRamEx to set
     */
    public void setTabRamEx(char[] tabRamEx)
    {
        for(int i=0;i<tabRamEx.length;i++)
            this.tabRamEx[i] = (char)(0x0ff & tabRamEx[i]);
    }

     /**
     * @return the strConf element 
     */
    public char getStrConf(int index)
    {
        // An index outside 0..75 throws ArrayIndexOutOfBoundsException.
        return strConf[index];
    }

    /**
     * @param index the index of the strConf to set
     * @param strConf the strConf element to set
     */
    public void setStrConf(int index,char strConf)
    {
            this.strConf[index] = (char)(0x0ff & strConf);
    }

    /**
     * @return the tabRam element
     */
    public char getTabRam(int index)
    {
        return tabRam[index];
    }

    /**
     * @param tabRam the tabRam element to set
     * @param index index the index of tabRam to set
     */
    public void setTabRam(int index,char tabRam)
    {
        this.tabRam[index] = (char)(0x0ff & tabRam);
    }

    /**
     * @return the tabRamEx element
     */
    public char getTabRamEx(int index)
    {
        return tabRamEx[index];
    }

    /**
     * @param index index the index of tabRamEx to set
     * @param tabRamEx the tabRamEx to set
     */
    public void setTabRamEx(int index,char tabRamEx)
    {
        this.tabRamEx[index] = (char)(0x0ff & tabRamEx);
    }

} // end class
