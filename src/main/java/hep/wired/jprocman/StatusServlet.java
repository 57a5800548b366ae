/*
 * Answers GET requests by passing them to a ControlServlet that it creates and initializes with
 * its own config in init; the flags given to update are fixed, and no other HTTP method is
 * overridden.
 */
package hep.wired.jprocman;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a servlet that is used just to show the status.
 **/

public class StatusServlet 
extends HttpServlet
{
   public void init(ServletConfig config)
   throws ServletException
   {
      super.init(config);
      control = new ControlServlet();
      control.init(config);
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException
   {
      control.update(request, response, true, false);
   }

   ControlServlet control = null;
}
