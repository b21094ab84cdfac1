<html><body><h3>Privacy Notice</h3><p>The stand-in server's privacy notice: the account's email address and the device id are kept to register and install the resource.</p></body></html>
