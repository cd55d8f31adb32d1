def db = current.instance.getConnector('db')
def newSession = current.createSession(null)
current.markupBuilder.html {
    body {
        h1("Hello, ${current.getGlobalParam('name') ?: 'world'}")
        p("Today in the database: ${db.readLine('values current_date')[0]}")
        p(newSession ? "New session ${newSession}" : "Session ${current.session.ID}")
    }
}
