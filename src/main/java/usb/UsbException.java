package usb;

public class UsbException extends Exception {
    public enum UsbErrorCode {
        USB_ERROR_NONE,
        USB_ERROR_TYPE_NOT_SUPPORTE,
        /** Throw this exception when a operation is not support. **/
        USB_ERROR_OPERATION_NOT_SUPPORT,
        /** Throw this exception when a IO error occurred **/
        USB_ERROR_IO_ERROR,
        /** Throw this exception when a operation failed. **/
        USB_ERROR_OPERATION_FAILED,
        /** Throw this exception when i/o address or byte offset overflow. **/
        USB_ERROR_ADDRESS_OVERFLOW,
    };
    /**
     * Stays USB_ERROR_NONE only if the constructor is given that code. The constructor stores
     * whatever code it receives, null included.
     */
    public UsbErrorCode errorCode = UsbErrorCode.USB_ERROR_NONE;
    public UsbException(String msg,UsbErrorCode errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }
}
