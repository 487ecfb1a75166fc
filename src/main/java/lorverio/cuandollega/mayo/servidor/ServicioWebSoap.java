/*
 * Calls the timetable SOAP web service for lines, upcoming arrivals, a marquee message and nearby
 * stops, and each call returns the service's pipe-delimited answer or "-1|ERROR". Most calls pick
 * a random endpoint host index from 00 to 99, build a SOAP 1.1 request in .NET style and wait up
 * to 30 seconds. The two arrivals calls also pass a good answer through filtrado, which keeps only
 * entries for lines stored in the local database. The constructor stores the Context in a static
 * field and initialises DatabaseManager, so an instance must be created before the static calls
 * that use the database.
 */
package lorverio.cuandollega.mayo.servidor;

import android.content.Context;

import lorverio.cuandollega.mayo.clases.Linea;
import lorverio.cuandollega.mayo.controlador.DatabaseManager;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServicioWebSoap {

	
	/**
	 * Shared by all static calls; filtrado uses it to initialise DatabaseManager again before
	 * reading lines.
	 */
	private static Context context;
	private static DatabaseManager manager;
	private static String TAG="SOAP";
	
	public ServicioWebSoap(Context c) {
	        setContext(c);
	        DatabaseManager.init(c);
	    }
	
	public static Context getContext() {
        return context;
    }
	
	public static void setContext(Context context) {
        ServicioWebSoap.context = context;
    }
	
	/**
	 * The host index is random from 0 to 99 and formatted with two digits, so 7 becomes "07".
	 * Unlike the other calls, the answer is returned without checking its first character, and
	 * "-1|ERROR" comes back only when the call throws.
	 */
	public static String SWFRecuperarLineas(int codigoGrupo, String userId){
		Random r = new Random();
		int sitio = r.nextInt(100);
		
		DecimalFormat formatter = new DecimalFormat("00");
		String versionSitioFormatted = formatter.format(sitio);
		String URL = "http://wsandroid"+versionSitioFormatted+".transit.example/ServicioWebHorariosProximos.asmx";
		
		SoapObject request = new SoapObject("http://serviciosWebSms.transit.example/","RecuperarLineasPorUserIDYGrupo");
		
		manager = DatabaseManager.getInstance();
		
		request.addProperty("userId",userId);
		request.addProperty("codigoGrupo",codigoGrupo);
	
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE transporte = new HttpTransportSE(URL,30000);
		
		String res="-1|ERROR";
		try{
			transporte.call("http://serviciosWebSms.transit.example/RecuperarLineasPorUserIDYGrupo", envelope);
			SoapPrimitive resultado_xml = (SoapPrimitive)envelope.getResponse();
			res = resultado_xml.toString();
			
		}catch(Exception e){
		}
		return res;
	}
	
	public static String SWFRecuperarProximosArribos(String identificadorParada, String descripcionLinea,String userId){
		Random r = new Random();
		int sitio = r.nextInt(100);
		
		DecimalFormat formatter = new DecimalFormat("00");
		String versionSitioFormatted = formatter.format(sitio);
		String URL = "http://wsandroid"+versionSitioFormatted+".transit.example/ServicioWebHorariosProximos.asmx";
		
		SoapObject request = new SoapObject("http://serviciosWebSms.transit.example/","RecuperarHorarioCuandoLlegaAndroidPorAplicacion");
		
		manager = DatabaseManager.getInstance();
		int codigoLineaGrupo;
		if(descripcionLinea.equals("TODOS")){
			codigoLineaGrupo=0;
		}else{
			codigoLineaGrupo = manager.recuperarCodLineaPorDescripcion(descripcionLinea);
		}
		
		request.addProperty("identificadorParada",identificadorParada);
		request.addProperty("userId",userId);
		request.addProperty("descripcionLinea",descripcionLinea);
		request.addProperty("usuario","YOUR_WS_USER");
		request.addProperty("clave","YOUR_WS_PASSWORD");
		request.addProperty("codigoLineaGrupo",codigoLineaGrupo);
		request.addProperty("codigoAplicacion",24);
	
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE transporte = new HttpTransportSE(URL,30000);
		
		String res;
		try{
			transporte.call("http://serviciosWebSms.transit.example/RecuperarHorarioCuandoLlegaAndroidPorAplicacion", envelope);
			res = ((SoapPrimitive)envelope.getResponse()).toString();
			
			// A good answer starts with '0'. An empty answer makes charAt throw, and the catch
			// also turns that into "-1|ERROR".
			if(res.charAt(0)!='0'){
				return "-1|ERROR";
			}
		}catch(Exception e){
			return "-1|ERROR";
		}
	
		res = filtrado(res);
		
		return res;
	}
	
	/**
	 * Strips the first two characters, which hold the status and its pipe, splits the rest on "//"
	 * and keeps entries whose first ';' field equals a stored line description. Then every ';'
	 * becomes a space. For example "0|12;5 min//99;8 min", with only line "12" stored, gives "0|12
	 * 5 min//".
	 */
	private static String filtrado(String res){
		String repuestaFiltrada="0|";
		manager = DatabaseManager.getInstance();
		DatabaseManager.init(context);
		List<Linea> listLinea= manager.recuperarTodasLineas();
		
		String[] arribos = res.substring(2,res.length()).split("//");
		
		for(int i=0;i<arribos.length;i++){
			String unArribo = arribos[i];
			if(exitenLinea(listLinea,unArribo.split("\\;")[0])){
				repuestaFiltrada+=unArribo+"//";
			}
		}
		
		repuestaFiltrada=repuestaFiltrada.replace(";", " ");
		
		// Any kept entry adds at least "//", making four characters or more, so a length of three
		// or less means nothing matched and the no-arrivals text is appended.
		if(repuestaFiltrada.length()<=3){
			repuestaFiltrada+="No existen próximos arribos"+"//";
		}	
		
		return repuestaFiltrada;
	}
	
	private static boolean exitenLinea(List<Linea> listLinea, String string) {
		
		for(Linea miLinea: listLinea){
			// Matching is exact and case-sensitive against each stored description; the first
			// match ends the scan.
			if(miLinea.get_descripcion().equals(string)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same request as the three-argument form, but the caller supplies the line-group code, and -1
	 * is sent as 0 instead of being looked up in the database.
	 */
	public static String SWFRecuperarProximosArribos(String identificadorParada, String descripcionLinea,String userId,int codigoLineaGrupo){
		Random r = new Random();
		int sitio = r.nextInt(100);
		
		DecimalFormat formatter = new DecimalFormat("00");
		String versionSitioFormatted = formatter.format(sitio);
		String URL = "http://wsandroid"+versionSitioFormatted+".transit.example/ServicioWebHorariosProximos.asmx";
		
		SoapObject request = new SoapObject("http://serviciosWebSms.transit.example/","RecuperarHorarioCuandoLlegaAndroidPorAplicacion");
		
		if(codigoLineaGrupo==-1){
			codigoLineaGrupo=0;
		}
		
		request.addProperty("identificadorParada",identificadorParada);
		request.addProperty("userId",userId);
		request.addProperty("descripcionLinea",descripcionLinea);
		request.addProperty("usuario","YOUR_WS_USER");
		request.addProperty("clave","YOUR_WS_PASSWORD");
		request.addProperty("codigoLineaGrupo",codigoLineaGrupo);
		request.addProperty("codigoAplicacion",24);
	
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE transporte = new HttpTransportSE(URL,30000);
		
		String res;
		try{
			transporte.call("http://serviciosWebSms.transit.example/RecuperarHorarioCuandoLlegaAndroidPorAplicacion", envelope);
			SoapPrimitive resultado_xml = (SoapPrimitive)envelope.getResponse();
			res = resultado_xml.toString();
			
			if(res.charAt(0)!='0'){
				return "-1|ERROR";
			}
		}catch(Exception e){
			return "-1|ERROR";
		}
	
		res = filtrado(res);
		
		return res;
	}
	
	/**
	 * Uses one fixed host and namespace and the transport's default timeout, and returns the raw
	 * answer when it starts with '0'.
	 */
	public static String SWFRecuperarMarkesina(String userId){
		SoapObject request = new SoapObject("http://android.transit.example/","RecuperarMarkesinaCuandoLlegaAndroidPorUserId");
		
		request.addProperty("userId",userId);
		request.addProperty("usuario","YOUR_WS_USER");
		request.addProperty("clave","YOUR_WS_PASSWORD");
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE se = new HttpTransportSE("http://servicioswebsms.transit.example/ServicioWebHorariosProximos.asmx");
		
		String res;
		try{
			se.call("http://serviciosWebSms.transit.example/RecuperarMarkesinaCuandoLlegaAndroidPorUserId", envelope);
			SoapPrimitive resultado_xml = (SoapPrimitive)envelope.getResponse();
			res = resultado_xml.toString();
			if(res.charAt(0)!='0'){
				res="-1|ERROR";
			}
		}catch(Exception e){
			res="-1|ERROR";
		}
	
		return res;
	}
	
	/**
	 * Coordinates are sent as the caller's strings with a fixed user id and group 3; any answer
	 * not starting with '0', or any failure, becomes "-1|ERROR".
	 */
	public static String SWFRecuperarParadasCercanas(String latitud, String longitud){
		Random r = new Random();
		int sitio = r.nextInt(100);
		
		DecimalFormat formatter = new DecimalFormat("00");
		String versionSitioFormatted = formatter.format(sitio);
		String URL = "http://wsandroid"+versionSitioFormatted+".transit.example/ServicioWebHorariosProximos.asmx";
		
		SoapObject request = new SoapObject("http://serviciosWebSms.transit.example/","RecuperarParadasMasCercanasPorGrupo");
		
		request.addProperty("userId","YOUR_USER_ID");
		request.addProperty("latitud",latitud);
		request.addProperty("longitud",longitud);
		request.addProperty("codigoGrupo",3);
		request.addProperty("usuario","YOUR_WS_USER");
		request.addProperty("password","YOUR_WS_PASSWORD");
		
	
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE transporte = new HttpTransportSE(URL,30000);
		
		String res;
		try{
			transporte.call("http://serviciosWebSms.transit.example/RecuperarParadasMasCercanasPorGrupo", envelope);
			SoapPrimitive resultado_xml = (SoapPrimitive)envelope.getResponse();
			res = resultado_xml.toString();
						
			if(res.charAt(0)!='0'){
				res="-1|ERROR";
			}
		}catch(Exception e){
			res="-1|ERROR";
		}
	
		return res;
	}

	
	
}
