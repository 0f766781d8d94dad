/*
 * Unchecked SeginException for a full disk that carries an ErrorCode; the no-argument constructor
 * supplies ERR_IO_DISK_FULL itself.
 */
package com.garteren.navigation.segin.exception;

import com.garteren.navigation.segin.ErrorCode;

public class DiskFullException extends SeginException
{
    private static final long serialVersionUID = -3649607540279697085L;
    
    public DiskFullException(int error, String message) {
        super(error, message);
    }
    
    public DiskFullException(int error) {
        super(error);
    }

    public DiskFullException() {
        super(ErrorCode.ERR_IO_DISK_FULL.getId());
    }
}
