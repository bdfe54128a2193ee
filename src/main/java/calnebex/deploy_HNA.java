/*
 * Runs a browser applet that makes sure a local helper executable exists, downloading it if
 * absent. It then runs the helper with argument 3 and reads the text left in a data file. From
 * that text it builds a payload: the page's Nip parameter, zero-padded to 11 characters, followed
 * by 940 characters of the file text. The payload is form-posted to an intranet script, and the
 * leading digits of the reply are compared with the unpadded parameter to report "AC" or "WA" to
 * the page's JavaScript function finger_result. init drives the sequence and must set salida and
 * ne2 before postNewItem runs; sent_server and socket_send are other ways of delivering salida
 * that init does not call.
 */
package calnebex;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class deploy_HNA extends Applet 
{
    /**
     * Collects every line of the data file with the line breaks dropped, and is never reset, so
     * the template occupies indices 4 to 943.
     */
    String aux_template="";
    String salida="";
    /**
     * Sized 940 to hold exactly the characters at indices 4 to 943 of aux_template.
     */
    byte[] template_socket=new byte[940];
    byte[] ne_socket=new byte[11];
    byte n_opcion=6;
    byte val_final=0;
    /**
     * Sized in init to salida's length, with one byte per char.
     */
    byte[] salida_byte;
    String ne;
    /**
     * Keeps the trimmed but unpadded id, so the server reply is compared without leading zeros.
     */
    String ne2;
     
     @Override
     public void init()
     {
        // getParameter gives null when the page omits Nip; the later trim then throws, and the
        // catch at the end of init reports "WA".
        ne=getParameter("Nip");
         try {
             // Installation errors only show a dialog; init goes on, and a missing helper makes
             // exec fail, which also ends in "WA".
             set_instalation();
         } catch (MalformedURLException ex) {
             Logger.getLogger(deploy_HNA.class.getName()).log(Level.SEVERE, null, ex);
             JOptionPane.showMessageDialog(this, "Error de malformacion en la descarga");
         } catch (IOException ex) {
             Logger.getLogger(deploy_HNA.class.getName()).log(Level.SEVERE, null, ex);
              JOptionPane.showMessageDialog(this, "Error al generar el archivo");
             
         }
         try
         {
             byte aux2=-26;
             System.out.println(aux2);   
             // Reading the helper's output to the end waits until the process closes its standard
             // output, and only then is the data file read.
             Process p=Runtime.getRuntime().exec("c:/SYS/MEM/hna.exe 3"); //windows
             InputStream is=p.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is));
             for (String aux = br.readLine(); aux != null; aux = br.readLine())
             {
                 System.out.println(aux);
             }
             System.out.println("hola");
             lee_archivo();
             System.out.println(aux_template);
             ne=ne.trim();
             System.out.println(ne);
             int max=-1;
             // A file text shorter than 944 chars makes charAt throw, which the catch reports as
             // "WA"; max records the highest char code seen.
             for(int i=4;i<944;i++)
             {   
                 max=(max<aux_template.charAt(i))? aux_template.charAt(i):max;
                 template_socket[i-4]=(byte)aux_template.charAt(i);
             }
             // A char above 255 cannot survive the byte cast, and the code treats that case as the
             // window being closed without a scan.
             if(max>255)
             {
                
                JOptionPane.showMessageDialog(null,"Fue cerrada la ventana sin escanear");
                throw new IOException("Fue cerrada la ventana sin escanear");
             }
             // For example, "1234567" is stored here, while ne becomes "00001234567".
             ne2=ne;
             // Padding only lengthens the id; a longer id stays whole in salida, but only its
             // first 11 chars reach ne_socket.
             while(ne.length()<11)
             {
                 ne="0"+ne;
             }
             
             for(int i=0;i<11;i++)
             {
               ne_socket[i]=(byte)ne.charAt(i);            
             }
             // An id of 11 chars or fewer gives 11 + 940 = 951 chars.
             salida=ne + aux_template.substring(4, 944);
             salida_byte=new byte[salida.length()];
             // Narrowing to a byte keeps each char intact, because the check above has ruled out
             // codes over 255.
             for(int i=0;i<salida.length();i++)
               {
                 salida_byte[i]=(byte)salida.charAt(i);   
               }
             // The times printed before and after postNewItem bracket the server round trip in the
             // console.
             Calendar calendario = new GregorianCalendar();
            int hora, minutos, segundos;
	hora =calendario.get(Calendar.HOUR_OF_DAY);
	minutos = calendario.get(Calendar.MINUTE);
	segundos = calendario.get(Calendar.SECOND);
                System.out.println(hora + ":" + minutos + ":" + segundos);
               postNewItem();
               hora =0;
	minutos = 0;
	segundos = 0;
	calendario = new GregorianCalendar();
	hora =calendario.get(Calendar.HOUR_OF_DAY);
	minutos = calendario.get(Calendar.MINUTE);
	segundos = calendario.get(Calendar.SECOND);
                System.out.println(hora + ":" + minutos + ":" + segundos);
         }
         catch(Exception e)
         {
              System.out.println(e.getMessage());
              // Any failure in the sequence reaches the page as "WA", so the page must define
              // finger_result.
              JSObject.getWindow(this).call("finger_result", new String[]{"WA"});
         }
     }//end metodo init
     private void sent_server()
     {
        System.out.println("Hola mundo");
        System.out.println(salida);
         // Sends salida as a GET query by navigating the applet's own frame, which replaces the
         // current page.
         String urlCadena="http://localhost/socketsender?app="+URLEncoder.encode(salida);
         URL url=null;
         try
         {
             url=new URL(urlCadena);
         }
         catch(MalformedURLException error)
         {
             System.out.println(error.getMessage());
         }
         if(url!=null)
            {
             getAppletContext().showDocument(url,"_self");
            }
     }
     
     
     
     private int socket_send()
     {
        try
        {
            // The ObjectOutputStream constructor writes a serialization header first, so the
            // server receives that header and then the raw salida bytes.
            Socket socket = new Socket("bdserver.example", 20620);
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            socket.getOutputStream().write(salida_byte);
            System.out.println(salida);
            

        
            while (socket.getInputStream().available() == 0);
            System.out.println("enviado el primero");
            ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
            String mensaje = (String) ois.readObject();
            System.out.println("Message: " + mensaje);
            ois.close();
            oos.close();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        
        // Returns 20 whatever happened, because errors are only printed.
        return 20;
     }
 
     /**
      * Any exception from opening or reading the file propagates to init's catch.
      */
     private void lee_archivo() throws IOException
     {
         File           archivo= null;
         FileReader     fr     = null;
         BufferedReader br     = null;
        
         try 
         {
         // Apertura del fichero y creacion de BufferedReader para poder
         // hacer una lectura comoda (disponer del metodo readLine()).
         archivo = new File ("c:/SYS/MEM/hna.dat"); //windows
         fr = new FileReader (archivo);
         br = new BufferedReader(fr);

         // Lectura del fichero
         String linea;
            while((linea=br.readLine())!=null)
            {
               System.out.println(linea);
               aux_template+=linea;
            }
         }
         finally
         {
         // En el finally cerramos el fichero, para asegurarnos
         // que se cierra tanto si todo va bien como si salta 
         // una excepcion.
            try
            {                    
               if( null != fr )
               {   
                  fr.close();     
               }
            }
            catch (Exception e2)
            { 
               e2.printStackTrace();
            }
         }
     }
         private void postNewItem()
	{
            // Obtained before the try so that the IOException handler can still report to the
            // page.
            JSObject win = JSObject.getWindow(this);
		try 
		{
			URL url = new URL("http://intranet.example/SocketSender/socketsender.php?");
			URLConnection urlConn = url.openConnection();
			urlConn.setDoInput(true);
			// Enabling output makes the connection send the form body as a POST.
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
			String message = "app="+URLEncoder.encode(salida);
                       
			// writeBytes keeps the low byte of each char, which is exact because the URL-encoded
			// text is ASCII.
			dos.writeBytes(message);
                        
			dos.flush();
			dos.close();
                        

			DataInputStream dis = new DataInputStream(urlConn.getInputStream());

			// Only the first reply line is examined; an empty reply gives null, and the
			// NullPointerException thrown by length() is handled by init's catch.
			String s = dis.readLine();

			dis.close();
                        int i=0;
                        String auxiliar="";
                        // Replies shorter than 30 chars count as no match.
                        if(s.length()<30)
                        {
                            win.call("finger_result", new String[]{"WA"}); // signifi que no encontro nada
                        }
                        else
                        {
                            // Collects the leading digits; a line made only of digits runs past
                            // its end, and the resulting exception ends in "WA" via init.
                            while (s.charAt(i)>='0' && s.charAt(i)<='9')
                            {
                                auxiliar+=s.charAt(i);
                                i++;
                            }
                            // For example, with ne2 "12345678", a reply of 30 or more chars
                            // starting "12345678;" gives "AC", while "0012345678..." gives "WA"
                            // because the leading zeros are kept. Ids of 7 chars or fewer never
                            // match.
                            if(auxiliar.equals(ne2) && ne2.length()>7)
                            {
                                win.call("finger_result", new String[]{"AC"}); // significa que si encontro la mano
                            }
                            else
                            {
                                win.call("finger_result", new String[]{"WA"}); // signifi que no encontro nada
                            }
                                
                        }
                        
		
		} 
		catch (MalformedURLException mue) 
		{
	  		// This branch shows a dialog but does not call finger_result.
	  		JOptionPane.showMessageDialog(null, mue.getMessage());
		} 
		catch (IOException ioe)
		{
			JOptionPane.showMessageDialog(null, ioe.getMessage());	
			win.call("finger_result", new String[]{"WA"});
		}

	}
        private void set_instalation() throws MalformedURLException, IOException
        {
            String sFichero = "c:/SYS/MEM/hna.exe";
            File fichero = new File(sFichero);
            // Only the file's existence is checked, not its content.
            if (fichero.exists())
                    System.out.println("El fichero " + sFichero + " existe");
            else
            {
                System.out.println("No existe pero se creara");
                BufferedInputStream in = new BufferedInputStream(new URL("http://intranet.example/SocketSender/hna.exe").openStream());
                FileOutputStream fos = new FileOutputStream(sFichero + ".part");
                BufferedOutputStream bout = new BufferedOutputStream(fos,1024);
                byte[] data = new byte[1024];
                int x=0;
                try
                {
                    // read returns -1 at the end of the stream; each pass copies the x bytes just
                    // read.
                    while((x=in.read(data,0,1024))>=0)
                    {
                        bout.write(data,0,x);
                    }
                }
                finally
                {
                    // Both streams are closed even when the copy fails, leaving the partial
                    // ".part" file in place.
                    bout.close();
                    in.close();
                }
                new File(sFichero + ".part").renameTo(fichero); // solo la descarga completa queda como hna.exe
            }
            
        }    
}
