package com.talrifen;

/* @class TalrifenUpdateException
 * @brief 업데이트 실패시 예외처리를 수행하는 클래스
*/
public class TalrifenUpdateException extends Exception 
{
	private TalrifenUpdateManager updateManager = null;
	
	// 예외처리 메세지 지정
	public TalrifenUpdateException(String detailMessage) 
	{
		super(detailMessage);
	}
	
	// 예외처리 원인 지정
	public TalrifenUpdateException(Throwable throwable) 
	{
		super(throwable);
		setMessage(throwable.toString());
	}
	
	// 예외처리 메세지와 원인 지정
	public TalrifenUpdateException(String detailMessage, Throwable throwable) 
	{
		super(detailMessage, throwable);
		
	}
	
	private void setMessage(String msg)
	{
		if (msg.indexOf(":") < 0)
			msg = msg + ": ";
		String str = msg.substring(0, msg.indexOf(":")+1);
		String errorMsg = "\n"+str.substring(str.lastIndexOf(".")+1, str.length())+"\n"+msg.substring(msg.indexOf(":")+2, msg.length());

		updateManager = TalrifenUpdateManager.getInstance();
		updateManager.setErrorMsg(errorMsg);
	}
}
